/*
 * Assembles a single keyframe animation definition and exposes it as the constant RUN. createRun
 * gets a builder from AnimationDefinition.Builder.m_232275_(0.7F) and calls m_232274_ on it. It
 * then passes that builder through twenty-three helper methods, each of which registers one
 * AnimationChannel under a part name with m_232279_, and finally returns m_232282_. The builder is
 * the only state these methods share, and they all run once, while RUN is being initialized. Every
 * channel lists its keyframes in rising time order from 0.0 to 0.7 on a 0.0125 grid, and ends on
 * the same value it starts with.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Has no instance members apart from the private constructor, and RUN is its only public member,
 * so all callers share one definition object instead of building their own.
 */
public final class TaibeiLingheRunAnimations {
    /**
     * Private and empty, so no instance can be created from outside; nothing in the class would
     * use an instance, since every other member is static.
     */
    private TaibeiLingheRunAnimations() {
    }

    /**
     * Filled in by createRun when the class is initialized. Java runs static initializers in the
     * order they appear, so a static field declared after this line would still hold its default
     * value (null or zero) while createRun runs. The helpers read no fields today, which means any
     * field they come to depend on must be declared above RUN. Being final, the reference cannot
     * be reassigned, so any change to the animation has to be made in the keyframe tables below.
     */
    public static final AnimationDefinition RUN = createRun();

    /**
     * Produces the definition in three stages: create and prepare the builder, let each helper
     * append its channel, then build. The helpers return nothing and affect the result only
     * through the builder passed in. So an addRun method that is written but not called here
     * contributes nothing to RUN, and deleting a call silently drops that part's motion without
     * any compile error.
     */
    private static AnimationDefinition createRun() {
        // The 0.7F given to m_232275_ equals the last keyframe time in all twenty-three channels,
        // and half of it, 0.35, is the offset the tables use both for their repeating halves and
        // between the two leg tables. Changing this number alone does not rescale any keyframe: at
        // 0.6F, for example, the keyframes from 0.6125 to 0.7 would lie past it.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.7F);
        // m_232274_ is called once, before any channel is added, and its return value is dropped,
        // so the code relies on the call acting on this builder itself rather than handing back a
        // different one.
        builder.m_232274_();

        // This call and the next two give body three channels, all under the same "body" key but
        // with the targets f_232251_, f_232250_ and f_232252_, one each; each of the three repeats
        // or mirrors its 0 to 0.35 values from 0.35 to 0.7.
        addRunBodyRotation(builder);
        // The moving component of body's f_232250_ channel is centred on 0.25, not 0; its listed
        // values run from 0.05 up to 0.45.
        addRunBodyPosition(builder);
        // This is the only channel built with m_253004_ and the target f_232252_; its moving
        // component stays between 0.9961 and 1.0039.
        addRunBodyScale(builder);
        // chest and head each get only an f_232251_ channel, and their values are fixed multiples
        // of body's, as traced in their helpers; retuning body without them breaks those ratios.
        addRunChestRotation(builder);
        // head is added right after chest; its first component is two thirds of chest's at every
        // shared time, so both have the same sign at each keyframe.
        addRunHeadRotation(builder);
        // Of the parts added so far, sprout is the first whose table does not begin at (0, 0, 0):
        // it starts at (1.16826, 0, 0). The three tail tables also start away from zero.
        addRunSproutRotation(builder);
        // ear_l is registered here, but ear_r comes later, among the right-side legs; the two ear
        // helpers are independent tables, so a change to one is not reflected in the other.
        addRunEarLRotation(builder);
        // Each leg takes two channels, f_232251_ and then f_232250_, and the paw that follows it
        // takes one f_232251_ channel; the legs are added in the order fl, bl, fr, br.
        addRunLegFlRotation(builder);
        // The position channel for leg_fl has 35 keyframes against 32 for its rotation, with the
        // extra ones at 0.5125, 0.5375 and 0.5625, so the two channels of one leg do not share a
        // time list.
        addRunLegFlPosition(builder);
        // paw_fl's table is leg_fl's rotation table with every value negated at the same times, so
        // the two first components add to 0 at each keyframe.
        addRunPawFlRotation(builder);
        // leg_bl runs half a loop apart from leg_fl: its value at time t equals leg_fl's at t +
        // 0.35 (wrapping at 0.7), e.g. 9.99599 at 0.0 against leg_fl's 9.99599 at 0.35.
        addRunLegBlRotation(builder);
        // leg_bl's position channel follows the same 0.35 shift as its rotation; its second
        // component tops out at 1.35108 at 0.1875, which is leg_fl's 0.5375 keyframe moved back by
        // 0.35.
        addRunLegBlPosition(builder);
        addRunPawBlRotation(builder);
        // ear_r is grouped with the right-side legs rather than with ear_l; its flick falls in the
        // second half of the loop, where ear_l's falls in the first.
        addRunEarRRotation(builder);
        // leg_fr, its position channel and paw_fr use exactly the same tables as leg_bl and
        // paw_bl, so the two legs move identically at every keyframe.
        addRunLegFrRotation(builder);
        addRunLegFrPosition(builder);
        addRunPawFrRotation(builder);
        // leg_br and paw_br repeat the leg_fl and paw_fl tables verbatim, pairing leg_br with
        // leg_fl in the way leg_fr is paired with leg_bl.
        addRunLegBrRotation(builder);
        addRunLegBrPosition(builder);
        addRunPawBrRotation(builder);
        // The three tail calls go base, mid, tip; their second-component extremes in the first
        // half fall at 0.175, 0.225 and 0.25, so each part trails the one before it.
        addRunTailBaseRotation(builder);
        addRunTailMidRotation(builder);
        addRunTailTipRotation(builder);

        // m_232282_ turns everything registered above into the definition that RUN holds; the
        // builder is a local variable, so nothing can reach it once this method returns.
        return builder.m_232282_();
    }

    /**
     * Adds one f_232251_ channel for body whose second component stays 0 while the first and third
     * swing. The first component dips to -1.26741 (0.075 and 0.1), crosses 0 between 0.15 and 0.2,
     * peaks at +1.26741 (0.25 and 0.275) and is back at 0 by 0.35, so it makes two cycles per
     * loop. The third component climbs from 0 to 0.68245 (0.15 and 0.2) and falls back to 0 at
     * 0.35, then repeats the same shape with negative values, giving one cycle per loop.
     */
    private static void addRunBodyRotation(AnimationDefinition.Builder builder) {
        // Each keyframe from 0.35 onward copies the one 0.35 earlier, with the third component
        // negated: 0.025 holds (-0.56405, 0, 0.15576) and 0.375 holds (-0.56405, 0, -0.15576).
        // There is no keyframe at 0.175, where the first component crosses zero, so that value
        // comes from f_232229_ working between -0.56405 at 0.15 and +0.56405 at 0.2. Keeping that
        // pair symmetric keeps the crossing centred, and editing one half without the other breaks
        // the mirror.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(-0.56405F, 0.0F, 0.15576F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-1.01638F, 0.0F, 0.30372F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-1.26741F, 0.0F, 0.43644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.26741F, 0.0F, 0.54728F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(-1.01638F, 0.0F, 0.63068F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.56405F, 0.0F, 0.68245F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.56405F, 0.0F, 0.68245F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(1.01638F, 0.0F, 0.63068F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.26741F, 0.0F, 0.54728F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(1.26741F, 0.0F, 0.43644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.01638F, 0.0F, 0.30372F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.56405F, 0.0F, 0.15576F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.56405F, 0.0F, -0.15576F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.01638F, 0.0F, -0.30372F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(-1.26741F, 0.0F, -0.43644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.26741F, 0.0F, -0.54728F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(-1.01638F, 0.0F, -0.63068F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.56405F, 0.0F, -0.68245F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.56405F, 0.0F, -0.68245F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(1.01638F, 0.0F, -0.63068F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.26741F, 0.0F, -0.54728F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(1.26741F, 0.0F, -0.43644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.01638F, 0.0F, -0.30372F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(0.56405F, 0.0F, -0.15576F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Moves body along the second component only; the first and third stay 0. The value swings by
     * 0.2 either side of 0.25. It is 0.25 at 0.0, tops out at 0.45 at 0.0875, passes 0.25 between
     * the 0.15 and 0.2 keyframes, bottoms out at 0.05 at 0.2625 and is 0.25 again at 0.35. The
     * rise and the fall are symmetric: 0.33678 − 0.25 and 0.25 − 0.16322 both give 0.08678.
     */
    private static void addRunBodyPosition(AnimationDefinition.Builder builder) {
        // From 0.35 to 0.7 the table repeats 0 to 0.35 exactly, giving two bounces per loop;
        // 0.0875 and 0.4375 both hold 0.45. Around each top and bottom the keyframes tighten to
        // 0.0125 apart (0.0625 to 0.1125 and 0.2375 to 0.2875), for 39 keyframes in all. Each top
        // falls between the 0.075 and 0.1 keyframes (or 0.425 and 0.45), where body's first
        // rotation component sits at -1.26741 and chest's at 1.16991.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.25F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, 0.33678F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.40637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0625F, KeyframeAnimations.m_253126_(0.0F, 0.43019F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, 0.44499F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253126_(0.0F, 0.45F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.44499F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253126_(0.0F, 0.43019F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253126_(0.0F, 0.40637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 0.33678F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.16322F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, 0.09363F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2375F, KeyframeAnimations.m_253126_(0.0F, 0.06981F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.05501F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253126_(0.0F, 0.05F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.05501F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2875F, KeyframeAnimations.m_253126_(0.0F, 0.06981F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.09363F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 0.16322F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.25F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, 0.33678F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.40637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125F, KeyframeAnimations.m_253126_(0.0F, 0.43019F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, 0.44499F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253126_(0.0F, 0.45F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.44499F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253126_(0.0F, 0.43019F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253126_(0.0F, 0.40637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.33678F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.16322F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253126_(0.0F, 0.09363F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5875F, KeyframeAnimations.m_253126_(0.0F, 0.06981F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 0.05501F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253126_(0.0F, 0.05F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253126_(0.0F, 0.05501F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375F, KeyframeAnimations.m_253126_(0.0F, 0.06981F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.09363F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.0F, 0.16322F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.25F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Changes body on the second component only; the first and third stay at 1.0. The value rises
     * to 1.0039000511169434 (0.075 and 0.1), falls through 1.0 between the 0.15 and 0.2 keyframes
     * to 0.9961000084877014 (0.25 and 0.275), and is exactly 1.0 again at 0.35; 0.35 to 0.7
     * repeats this. The high and the low sit about 0.0039 either side of 1.0, and the high
     * brackets the 0.0875 top of the position channel, so both peak together.
     */
    private static void addRunBodyScale(AnimationDefinition.Builder builder) {
        // The values go to m_253004_ as double literals, while every other table in this class
        // uses float literals with an F suffix; the long digit strings such as 1.0031299591064453
        // are the values as written. With 23 keyframes this table is coarser than the 39-keyframe
        // position table. It has no keyframes at 0.025, 0.0625, 0.0875 or 0.325, so after 1.0 at
        // 0.0 the next listed value is 1.0031299591064453 at 0.05.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232252_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253004_(1.0, 1.0031299591064453, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253004_(1.0, 1.0039000511169434, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253004_(1.0, 1.0039000511169434, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253004_(1.0, 1.0031299591064453, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253004_(1.0, 1.0017399787902832, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253004_(1.0, 0.9982600212097168, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253004_(1.0, 0.9968699812889099, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253004_(1.0, 0.9961000084877014, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253004_(1.0, 0.9961000084877014, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253004_(1.0, 0.9968699812889099, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253004_(1.0, 1.0031299591064453, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253004_(1.0, 1.0039000511169434, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253004_(1.0, 1.0039000511169434, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253004_(1.0, 1.0031299591064453, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253004_(1.0, 1.0017399787902832, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253004_(1.0, 0.9982600212097168, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253004_(1.0, 0.9968699812889099, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253004_(1.0, 0.9961000084877014, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253004_(1.0, 0.9961000084877014, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253004_(1.0, 0.9968699812889099, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Rotates chest about the first component only. The values are body's first component with the
     * sign flipped and scaled down: body reaches -1.26741 where chest reaches +1.16991 (0.075,
     * 0.1), and body +0.56405 where chest reaches -0.52066 (0.2). The ratio 1.16991 / 1.26741 is
     * about 0.923, and it holds at every shared time, e.g. 0.52066 / 0.56405 at 0.025 and 0.9382 /
     * 1.01638 at 0.05.
     */
    private static void addRunChestRotation(AnimationDefinition.Builder builder) {
        // The keyframe times match the body rotation channel one for one (27 keyframes), and 0.35
        // to 0.7 repeats 0 to 0.35 exactly. Nothing in the code links the two tables, so if body's
        // first-component values are retuned, these must be changed by hand to keep the 0.923
        // ratio.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.52066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.9382F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(1.16991F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.16991F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.9382F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.52066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.52066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-0.9382F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-1.16991F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(-1.16991F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.9382F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(-0.52066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.52066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.9382F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(1.16991F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.16991F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.9382F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.52066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.52066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-0.9382F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.16991F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-1.16991F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.9382F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(-0.52066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Rotates head on the first and third components. The first component is two thirds of chest's
     * at each shared time, e.g. 0.77994 against 1.16991 at 0.075 and -0.34711 against -0.52066 at
     * 0.2. The third component runs against body's third at about 0.857 of its size (6/7): head
     * holds -0.58496 at 0.15 and 0.2 where body holds +0.68245, and -0.4691 at 0.1 where body
     * holds 0.54728.
     */
    private static void addRunHeadRotation(AnimationDefinition.Builder builder) {
        // Head has 23 keyframes and skips 0.025 and 0.325 in each half, so its first step goes
        // from 0.0 straight to (0.62547, 0, -0.26033) at 0.05. The values at t and t + 0.35 differ
        // only in the sign of the third component, e.g. 0.1 holds -0.4691 and 0.45 holds +0.4691.
        // Keeping this mirror matches the sign flip in body's third component at the same times.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.62547F, 0.0F, -0.26033F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.77994F, 0.0F, -0.37409F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.77994F, 0.0F, -0.4691F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.62547F, 0.0F, -0.54058F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.34711F, 0.0F, -0.58496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.34711F, 0.0F, -0.58496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-0.62547F, 0.0F, -0.54058F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.77994F, 0.0F, -0.4691F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(-0.77994F, 0.0F, -0.37409F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.62547F, 0.0F, -0.26033F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.62547F, 0.0F, 0.26033F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.77994F, 0.0F, 0.37409F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.77994F, 0.0F, 0.4691F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.62547F, 0.0F, 0.54058F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.34711F, 0.0F, 0.58496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.34711F, 0.0F, 0.58496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-0.62547F, 0.0F, 0.54058F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.77994F, 0.0F, 0.4691F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-0.77994F, 0.0F, 0.37409F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.62547F, 0.0F, 0.26033F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Turns sprout on the first and third components; the second stays 0. The first component
     * starts at 1.16826, sinks to -2.99643 at 0.1125, passes -1.16826 at 0.175, rises to +2.99643
     * at 0.2875 and is back at 1.16826 at 0.35. That is one full cycle every 0.35, begun partway
     * through, which is why it does not start at 0. The third component climbs from 0 to 1.5 at
     * 0.175, returns to 0 at 0.35, and goes to -1.5 at 0.525.
     */
    private static void addRunSproutRotation(AnimationDefinition.Builder builder) {
        // Keyframes at t and t + 0.35 share the first component and negate the third, e.g.
        // (-2.43394, 0, 0.93523) at 0.075 and (-2.43394, 0, -0.93523) at 0.425. The spacing
        // tightens to 0.0125 around each first-component extreme (0.0875 to 0.1375 and 0.2625 to
        // 0.3125) and is 0.025 or 0.05 elsewhere, for 39 keyframes. The third component holds
        // 1.06066 at both 0.0875 and 0.2625, placed symmetrically about its 0.175 peak.
        builder.m_232279_("sprout", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.16826F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-1.43195F, 0.0F, 0.65083F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-2.43394F, 0.0F, 0.93523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(-2.76318F, 0.0F, 1.06066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.95387F, 0.0F, 1.17275F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253186_(-2.99643F, 0.0F, 1.27009F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(-2.88874F, 0.0F, 1.35145F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1375F, KeyframeAnimations.m_253186_(-2.63619F, 0.0F, 1.41582F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-2.25146F, 0.0F, 1.46239F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(-1.16826F, 0.0F, 1.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.14634F, 0.0F, 1.46239F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(1.43195F, 0.0F, 1.35145F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.43394F, 0.0F, 1.17275F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(2.76318F, 0.0F, 1.06066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(2.95387F, 0.0F, 0.93523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2875F, KeyframeAnimations.m_253186_(2.99643F, 0.0F, 0.79805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.88874F, 0.0F, 0.65083F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3125F, KeyframeAnimations.m_253186_(2.63619F, 0.0F, 0.49542F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(2.25146F, 0.0F, 0.33378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.16826F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.43195F, 0.0F, -0.65083F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(-2.43394F, 0.0F, -0.93523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-2.76318F, 0.0F, -1.06066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-2.95387F, 0.0F, -1.17275F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253186_(-2.99643F, 0.0F, -1.27009F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(-2.88874F, 0.0F, -1.35145F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875F, KeyframeAnimations.m_253186_(-2.63619F, 0.0F, -1.41582F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.25146F, 0.0F, -1.46239F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-1.16826F, 0.0F, -1.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.14634F, 0.0F, -1.46239F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(1.43195F, 0.0F, -1.35145F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.43394F, 0.0F, -1.17275F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(2.76318F, 0.0F, -1.06066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(2.95387F, 0.0F, -0.93523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375F, KeyframeAnimations.m_253186_(2.99643F, 0.0F, -0.79805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(2.88874F, 0.0F, -0.65083F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6625F, KeyframeAnimations.m_253186_(2.63619F, 0.0F, -0.49542F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(2.25146F, 0.0F, -0.33378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.16826F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Tilts ear_l on the third component across the loop and adds a short flick on the first two.
     * The third component rises through 0.47727 and 0.86001 to 1.1 at 0.175, drops back to 0 at
     * 0.35, and goes down to -1.07242 (0.5 and 0.55) before returning to 0. Between 0.1 and 0.175
     * the first two components leave 0, peak at (5.96048, -3.97365) at 0.125, and are back at 0 by
     * 0.175.
     */
    private static void addRunEarLRotation(AnimationDefinition.Builder builder) {
        // Throughout the flick the second component is -2/3 of the first: 1.74927 × 2/3 = 1.16618
        // and 5.96048 × 2/3 = 3.97365. The first half holds extra keyframes from 0.1125 to 0.1625
        // for the flick, plus a 0.175 keyframe at 1.1, and the second half has neither. So the
        // lowest listed value on the way down is -1.07242 rather than -1.1, and the table has 20
        // keyframes in all.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.47727F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.86001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253186_(1.74927F, -1.16618F, 0.9314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(5.96048F, -3.97365F, 0.99107F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1375F, KeyframeAnimations.m_253186_(4.89685F, -3.26456F, 1.03827F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.36152F, -1.57434F, 1.07242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625F, KeyframeAnimations.m_253186_(0.28173F, -0.18782F, 1.09308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.1F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.07242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.86001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.47727F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.47727F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.86001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.07242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.07242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.86001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.47727F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Swings leg_fl on the first component from -11.56326 up to a high of 11.51882 at 0.3875 and
     * back down. Keyframes are 0.05 apart up to 0.35 and then 0.025 or 0.0125 apart for the
     * return, which is the faster part. For example, from 0.05 to 0.1 the value changes by 3.03308
     * (-8.71871 to -5.68563), while from 0.525 to 0.55 it changes by 2.97378 in half the time.
     */
    private static void addRunLegFlRotation(AnimationDefinition.Builder builder) {
        // leg_br receives exactly this table, same times and values, while leg_bl and leg_fr
        // receive it shifted by half the loop. For example, leg_bl holds 9.99599 at 0.0, which is
        // this table's value at 0.35, and 11.39861 at 0.025, this table's value at 0.375. paw_fl's
        // table is this one with every value negated, so all these copies have to be edited
        // together to keep those relations.
        builder.m_232279_("leg_fl", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-8.71871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-5.68563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-2.51818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.71195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(3.92415F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(7.04041F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(11.39861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3875F, KeyframeAnimations.m_253186_(11.51882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(11.32497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125F, KeyframeAnimations.m_253186_(10.9776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(10.47749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(9.82632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(9.02724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253186_(8.08558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(7.00957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875F, KeyframeAnimations.m_253186_(5.81114F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(4.5064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(1.66413F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.30965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-4.17964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5875F, KeyframeAnimations.m_253186_(-5.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-6.73258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-7.8392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-8.81399F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375F, KeyframeAnimations.m_253186_(-9.64787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-10.33489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6625F, KeyframeAnimations.m_253186_(-10.87145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(-11.25558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6875F, KeyframeAnimations.m_253186_(-11.48632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Moves leg_fl on the second and third components; the first stays 0. From 0.0 to 0.375 the
     * third component moves steadily from -1.09596 to 1.06093. Over that stretch the second
     * component starts at -0.1776 and from 0.15 onward stays between -0.02221 and 0.01612. On the
     * way back, the second component lifts to 1.35108 at 0.5375 while the third sweeps from
     * 1.07463 through 0.015 down to -1.09596, so the return travels an arc above the outgoing
     * path.
     */
    private static void addRunLegFlPosition(AnimationDefinition.Builder builder) {
        // The table has 35 keyframes against the rotation channel's 32; the extra ones at 0.5125,
        // 0.5375 and 0.5625 sit around the second component's 1.35108 high, which the rotation
        // table has no keyframe for. The high of the third component, 1.07463 at 0.3875, falls on
        // the same time as the rotation's 11.51882 high. The 0.7 keyframe repeats (0, -0.1776,
        // -1.09596) from 0.0 to close the loop.
        builder.m_232279_("leg_fl", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -0.1776F, -1.09596F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.1161F, -0.78469F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.06324F, -0.49178F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.02221F, -0.21251F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.0046F, 0.05964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.01612F, 0.33221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.01284F, 0.61262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.00343F, 0.90704F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, -0.01562F, 1.06093F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3875F, KeyframeAnimations.m_253126_(0.0F, 0.10815F, 1.07463F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.27264F, 1.05258F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125F, KeyframeAnimations.m_253126_(0.0F, 0.43422F, 1.0136F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, 0.59029F, 0.95868F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253126_(0.0F, 0.73826F, 0.88913F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.87555F, 0.80657F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253126_(0.0F, 0.99966F, 0.7128F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253126_(0.0F, 1.1082F, 0.60972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875F, KeyframeAnimations.m_253126_(0.0F, 1.19897F, 0.49919F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 1.27003F, 0.38297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5125F, KeyframeAnimations.m_253126_(0.0F, 1.31978F, 0.26264F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253126_(0.0F, 1.34702F, 0.13958F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5375F, KeyframeAnimations.m_253126_(0.0F, 1.35108F, 0.015F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 1.33184F, -0.10998F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5625F, KeyframeAnimations.m_253126_(0.0F, 1.28971F, -0.23424F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253126_(0.0F, 1.22566F, -0.35654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5875F, KeyframeAnimations.m_253126_(0.0F, 1.14112F, -0.47545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 1.0379F, -0.58932F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253126_(0.0F, 0.9181F, -0.69632F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253126_(0.0F, 0.78405F, -0.79446F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375F, KeyframeAnimations.m_253126_(0.0F, 0.6382F, -0.88175F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.48312F, -0.95624F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6625F, KeyframeAnimations.m_253126_(0.0F, 0.32139F, -1.01619F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.0F, 0.15563F, -1.06012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6875F, KeyframeAnimations.m_253126_(0.0F, -0.01155F, -1.08694F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.1776F, -1.09596F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Rotates paw_fl on the first component only, using leg_fl's 32 keyframe times with every
     * value negated. It holds 11.56326 where the leg holds -11.56326 at 0.0, and -11.51882 where
     * the leg peaks at 11.51882 at 0.3875, so the paw turns against the leg by the same amount at
     * each keyframe.
     */
    private static void addRunPawFlRotation(AnimationDefinition.Builder builder) {
        // Only an f_232251_ channel is registered for paw_fl. The same negation rule links paw_bl
        // to leg_bl, paw_fr to leg_fr and paw_br to leg_br, and paw_br's table is identical to
        // this one.
        builder.m_232279_("paw_fl", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(8.71871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(5.68563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.51818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.71195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-3.92415F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-7.04041F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-11.39861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3875F, KeyframeAnimations.m_253186_(-11.51882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-11.32497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125F, KeyframeAnimations.m_253186_(-10.9776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(-10.47749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-9.82632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-9.02724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253186_(-8.08558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(-7.00957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875F, KeyframeAnimations.m_253186_(-5.81114F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.5064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-1.66413F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.30965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(4.17964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5875F, KeyframeAnimations.m_253186_(5.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(6.73258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(7.8392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(8.81399F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375F, KeyframeAnimations.m_253186_(9.64787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(10.33489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6625F, KeyframeAnimations.m_253186_(10.87145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(11.25558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6875F, KeyframeAnimations.m_253186_(11.48632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Uses leg_fl's rotation curve shifted by half the loop: the value here at time t is leg_fl's
     * at t + 0.35, wrapping at 0.7. It starts at 9.99599, reaches the high of 11.51882 at 0.0375,
     * falls to the low of -11.56326 at 0.35, and climbs back to 9.99599 at 0.7. As a result the
     * fine 0.0125 spacing comes early (0.025 to 0.15 and 0.225 to 0.35) and the 0.05 steps come
     * late.
     */
    private static void addRunLegBlRotation(AnimationDefinition.Builder builder) {
        // A worked check of the shift: leg_fl holds 4.5064 at 0.5, and 0.5 − 0.35 = 0.15, where
        // this table holds 4.5064; leg_fl's -11.56326 at 0.0 and 0.7 appears here at 0.35. The
        // leg_fr table is identical to this one, so a change to the shared curve has to be made in
        // leg_fl, leg_bl, leg_fr and leg_br together.
        builder.m_232279_("leg_bl", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(11.39861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0375F, KeyframeAnimations.m_253186_(11.51882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(11.32497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0625F, KeyframeAnimations.m_253186_(10.9776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(10.47749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(9.82632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(9.02724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253186_(8.08558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(7.00957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1375F, KeyframeAnimations.m_253186_(5.81114F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(4.5064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(1.66413F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.30965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-4.17964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2375F, KeyframeAnimations.m_253186_(-5.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-6.73258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(-7.8392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(-8.81399F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2875F, KeyframeAnimations.m_253186_(-9.64787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-10.33489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3125F, KeyframeAnimations.m_253186_(-10.87145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(-11.25558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3375F, KeyframeAnimations.m_253186_(-11.48632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-8.71871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-5.68563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.51818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.71195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(3.92415F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(7.04041F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Uses the same 35-keyframe position curve as leg_fl, shifted by 0.35. It begins at (0,
     * -0.00343, 0.90704), which is leg_fl's value at 0.35. The second component lifts to 1.35108
     * at 0.1875 while the third sweeps from 1.07463 at 0.0375 down to -1.09596 at 0.35. From 0.35
     * on, the second component stays between -0.1776 and 0.01612 while the third returns to
     * 0.90704.
     */
    private static void addRunLegBlPosition(AnimationDefinition.Builder builder) {
        // Here the second component exceeds 0.1 only from 0.0375 to 0.325, while in leg_fl's
        // position table it does so only from 0.3875 to 0.675. The raised stretches of the two
        // tables therefore do not overlap. leg_bl's rotation also peaks at 0.0375, so the lift
        // starts at the rotation's high point.
        builder.m_232279_("leg_bl", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -0.00343F, 0.90704F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, -0.01562F, 1.06093F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0375F, KeyframeAnimations.m_253126_(0.0F, 0.10815F, 1.07463F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.27264F, 1.05258F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0625F, KeyframeAnimations.m_253126_(0.0F, 0.43422F, 1.0136F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, 0.59029F, 0.95868F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253126_(0.0F, 0.73826F, 0.88913F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.87555F, 0.80657F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253126_(0.0F, 0.99966F, 0.7128F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253126_(0.0F, 1.1082F, 0.60972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1375F, KeyframeAnimations.m_253126_(0.0F, 1.19897F, 0.49919F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 1.27003F, 0.38297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625F, KeyframeAnimations.m_253126_(0.0F, 1.31978F, 0.26264F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253126_(0.0F, 1.34702F, 0.13958F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1875F, KeyframeAnimations.m_253126_(0.0F, 1.35108F, 0.015F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 1.33184F, -0.10998F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2125F, KeyframeAnimations.m_253126_(0.0F, 1.28971F, -0.23424F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, 1.22566F, -0.35654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2375F, KeyframeAnimations.m_253126_(0.0F, 1.14112F, -0.47545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 1.0379F, -0.58932F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253126_(0.0F, 0.9181F, -0.69632F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.78405F, -0.79446F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2875F, KeyframeAnimations.m_253126_(0.0F, 0.6382F, -0.88175F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.48312F, -0.95624F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3125F, KeyframeAnimations.m_253126_(0.0F, 0.32139F, -1.01619F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 0.15563F, -1.06012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3375F, KeyframeAnimations.m_253126_(0.0F, -0.01155F, -1.08694F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.1776F, -1.09596F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.1161F, -0.78469F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.06324F, -0.49178F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.02221F, -0.21251F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.0046F, 0.05964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 0.01612F, 0.33221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.01284F, 0.61262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.00343F, 0.90704F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Negates leg_bl's rotation values at the same 32 times: -9.99599 at 0.0 against the leg's
     * 9.99599, and 11.56326 at 0.35 against the leg's -11.56326. Its table is identical to
     * paw_fr's.
     */
    private static void addRunPawBlRotation(AnimationDefinition.Builder builder) {
        // Like paw_fl, paw_bl gets only an f_232251_ channel. Because leg_bl is leg_fl shifted by
        // 0.35, this table is also paw_fl shifted by 0.35: paw_fl holds -9.99599 at 0.35, and this
        // table holds the same value at 0.0.
        builder.m_232279_("paw_bl", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(-11.39861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0375F, KeyframeAnimations.m_253186_(-11.51882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-11.32497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0625F, KeyframeAnimations.m_253186_(-10.9776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-10.47749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(-9.82632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-9.02724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253186_(-8.08558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(-7.00957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1375F, KeyframeAnimations.m_253186_(-5.81114F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-4.5064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(-1.66413F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.30965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.17964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2375F, KeyframeAnimations.m_253186_(5.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(6.73258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(7.8392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(8.81399F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2875F, KeyframeAnimations.m_253186_(9.64787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(10.33489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3125F, KeyframeAnimations.m_253186_(10.87145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(11.25558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3375F, KeyframeAnimations.m_253186_(11.48632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(8.71871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(5.68563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.51818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.71195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.92415F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-7.04041F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Tilts ear_r on the third component opposite to ear_l: down to -1.07242 at 0.15 and 0.2 in
     * the first half, and up to +1.07242 at 0.5 and 0.55 in the second. Its flick falls in the
     * second half, from 0.4125 to 0.475, peaking at (5.8471, 3.89807) at 0.425. The first two
     * components are still (0.00739, 0.00493) at 0.475 and reach 0 at 0.5.
     */
    private static void addRunEarRRotation(AnimationDefinition.Builder builder) {
        // As in ear_l, the second component is a fixed 2/3 of the first during the flick (5.8471 ×
        // 2/3 = 3.89807 and 1.36864 × 2/3 = 0.91243), but positive where ear_l's is negative. The
        // flick runs 0.3 after ear_l's, not 0.35: the last plain keyframe moves from 0.1 to 0.4
        // and the peak from 0.125 to 0.425. Its third-component extreme is 1.07242 in both halves,
        // while ear_l reaches 1.1 once.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.47727F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.86001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.07242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.07242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.86001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.47727F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.47727F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125F, KeyframeAnimations.m_253186_(1.36864F, 0.91243F, 0.58524F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(5.8471F, 3.89807F, 0.68584F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(5.29155F, 3.5277F, 0.77782F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(3.27517F, 2.18344F, 0.86001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253186_(1.11535F, 0.74357F, 0.9314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.00739F, 0.00493F, 0.99107F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.07242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.07242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.86001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.47727F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Holds the same 32-keyframe table as leg_bl, value for value: 9.99599 at 0.0, a high of
     * 11.51882 at 0.0375, and a low of -11.56326 at 0.35. Relative to leg_fl it is therefore half
     * a loop out of phase, and relative to leg_bl it has no offset at all.
     */
    private static void addRunLegFrRotation(AnimationDefinition.Builder builder) {
        // The table is written out again rather than shared, so only editing both keeps leg_fr
        // equal to leg_bl; the same holds for leg_fl and leg_br. After an edit, comparing this
        // array's -1.30965 at 0.2 with leg_fl's -1.30965 at 0.55 confirms that the 0.35 shift
        // still holds.
        builder.m_232279_("leg_fr", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(11.39861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0375F, KeyframeAnimations.m_253186_(11.51882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(11.32497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0625F, KeyframeAnimations.m_253186_(10.9776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(10.47749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(9.82632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(9.02724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253186_(8.08558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(7.00957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1375F, KeyframeAnimations.m_253186_(5.81114F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(4.5064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(1.66413F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.30965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-4.17964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2375F, KeyframeAnimations.m_253186_(-5.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-6.73258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(-7.8392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(-8.81399F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2875F, KeyframeAnimations.m_253186_(-9.64787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-10.33489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3125F, KeyframeAnimations.m_253186_(-10.87145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(-11.25558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3375F, KeyframeAnimations.m_253186_(-11.48632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-8.71871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-5.68563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.51818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.71195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(3.92415F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(7.04041F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Copy of leg_bl's 35-keyframe position table. The second component exceeds 0.1 from 0.0375 to
     * 0.325 and otherwise stays between -0.1776 and 0.01612. The third component runs from 1.07463
     * at 0.0375 down to -1.09596 at 0.35 and back up to 0.90704 at 0.7, the value it started with.
     */
    private static void addRunLegFrPosition(AnimationDefinition.Builder builder) {
        // These times differ from leg_fr's rotation channel: position has keyframes at 0.1625,
        // 0.1875 and 0.2125 that rotation lacks. That lets the second-component high of 1.35108
        // sit exactly at 0.1875 even though the rotation has no keyframe there.
        builder.m_232279_("leg_fr", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -0.00343F, 0.90704F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, -0.01562F, 1.06093F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0375F, KeyframeAnimations.m_253126_(0.0F, 0.10815F, 1.07463F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.27264F, 1.05258F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0625F, KeyframeAnimations.m_253126_(0.0F, 0.43422F, 1.0136F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, 0.59029F, 0.95868F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253126_(0.0F, 0.73826F, 0.88913F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.87555F, 0.80657F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253126_(0.0F, 0.99966F, 0.7128F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253126_(0.0F, 1.1082F, 0.60972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1375F, KeyframeAnimations.m_253126_(0.0F, 1.19897F, 0.49919F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 1.27003F, 0.38297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625F, KeyframeAnimations.m_253126_(0.0F, 1.31978F, 0.26264F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253126_(0.0F, 1.34702F, 0.13958F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1875F, KeyframeAnimations.m_253126_(0.0F, 1.35108F, 0.015F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 1.33184F, -0.10998F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2125F, KeyframeAnimations.m_253126_(0.0F, 1.28971F, -0.23424F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, 1.22566F, -0.35654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2375F, KeyframeAnimations.m_253126_(0.0F, 1.14112F, -0.47545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 1.0379F, -0.58932F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253126_(0.0F, 0.9181F, -0.69632F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.78405F, -0.79446F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2875F, KeyframeAnimations.m_253126_(0.0F, 0.6382F, -0.88175F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.48312F, -0.95624F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3125F, KeyframeAnimations.m_253126_(0.0F, 0.32139F, -1.01619F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 0.15563F, -1.06012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3375F, KeyframeAnimations.m_253126_(0.0F, -0.01155F, -1.08694F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.1776F, -1.09596F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.1161F, -0.78469F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.06324F, -0.49178F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.02221F, -0.21251F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.0046F, 0.05964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 0.01612F, 0.33221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.01284F, 0.61262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.00343F, 0.90704F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Negates leg_fr's rotation at each of its 32 times, e.g. 1.30965 at 0.2 where leg_fr holds
     * -1.30965, and is identical to paw_bl's table.
     */
    private static void addRunPawFrRotation(AnimationDefinition.Builder builder) {
        // This is paw_fr's only channel; like the other paws it has no f_232250_ channel, so its
        // motion here comes from this single table.
        builder.m_232279_("paw_fr", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(-11.39861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0375F, KeyframeAnimations.m_253186_(-11.51882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-11.32497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0625F, KeyframeAnimations.m_253186_(-10.9776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-10.47749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(-9.82632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-9.02724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1125F, KeyframeAnimations.m_253186_(-8.08558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(-7.00957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1375F, KeyframeAnimations.m_253186_(-5.81114F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-4.5064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(-1.66413F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.30965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.17964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2375F, KeyframeAnimations.m_253186_(5.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(6.73258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(7.8392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(8.81399F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2875F, KeyframeAnimations.m_253186_(9.64787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(10.33489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3125F, KeyframeAnimations.m_253186_(10.87145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(11.25558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3375F, KeyframeAnimations.m_253186_(11.48632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(8.71871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(5.68563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.51818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.71195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.92415F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-7.04041F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Copy of leg_fl's rotation table. It starts at -11.56326 at 0.0, rises in 0.05 steps to
     * 9.99599 at 0.35 and reaches its high of 11.51882 at 0.3875. It then comes back down in 0.025
     * and 0.0125 steps to -11.56326 at 0.7.
     */
    private static void addRunLegBrRotation(AnimationDefinition.Builder builder) {
        // leg_br and leg_fl move together, and both run 0.35 apart from leg_bl and leg_fr. So at
        // 0.0 this table holds -11.56326 while leg_fr and leg_bl hold 9.99599, close to the
        // opposite value.
        builder.m_232279_("leg_br", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-8.71871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-5.68563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-2.51818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.71195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(3.92415F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(7.04041F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(11.39861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3875F, KeyframeAnimations.m_253186_(11.51882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(11.32497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125F, KeyframeAnimations.m_253186_(10.9776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(10.47749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(9.82632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(9.02724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253186_(8.08558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(7.00957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875F, KeyframeAnimations.m_253186_(5.81114F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(4.5064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(1.66413F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.30965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-4.17964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5875F, KeyframeAnimations.m_253186_(-5.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-6.73258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-7.8392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-8.81399F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375F, KeyframeAnimations.m_253186_(-9.64787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-10.33489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6625F, KeyframeAnimations.m_253186_(-10.87145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(-11.25558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6875F, KeyframeAnimations.m_253186_(-11.48632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Copy of leg_fl's position table: 35 keyframes running from (0, -0.1776, -1.09596) back to
     * the same triple at 0.7. Its second component exceeds 0.1 only from 0.3875 to 0.675 and peaks
     * at 1.35108 at 0.5375.
     */
    private static void addRunLegBrPosition(AnimationDefinition.Builder builder) {
        // During 0.0375 to 0.325, while leg_bl and leg_fr sit above 0.1, this table's second
        // component stays between -0.1776 and 0.01612. So the raised stretches of the fl/br tables
        // and the bl/fr tables do not overlap.
        builder.m_232279_("leg_br", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -0.1776F, -1.09596F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.1161F, -0.78469F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.06324F, -0.49178F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.02221F, -0.21251F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.0046F, 0.05964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.01612F, 0.33221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.01284F, 0.61262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.00343F, 0.90704F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, -0.01562F, 1.06093F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3875F, KeyframeAnimations.m_253126_(0.0F, 0.10815F, 1.07463F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.27264F, 1.05258F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125F, KeyframeAnimations.m_253126_(0.0F, 0.43422F, 1.0136F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, 0.59029F, 0.95868F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253126_(0.0F, 0.73826F, 0.88913F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.87555F, 0.80657F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253126_(0.0F, 0.99966F, 0.7128F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253126_(0.0F, 1.1082F, 0.60972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875F, KeyframeAnimations.m_253126_(0.0F, 1.19897F, 0.49919F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 1.27003F, 0.38297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5125F, KeyframeAnimations.m_253126_(0.0F, 1.31978F, 0.26264F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253126_(0.0F, 1.34702F, 0.13958F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5375F, KeyframeAnimations.m_253126_(0.0F, 1.35108F, 0.015F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 1.33184F, -0.10998F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5625F, KeyframeAnimations.m_253126_(0.0F, 1.28971F, -0.23424F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253126_(0.0F, 1.22566F, -0.35654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5875F, KeyframeAnimations.m_253126_(0.0F, 1.14112F, -0.47545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 1.0379F, -0.58932F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253126_(0.0F, 0.9181F, -0.69632F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253126_(0.0F, 0.78405F, -0.79446F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375F, KeyframeAnimations.m_253126_(0.0F, 0.6382F, -0.88175F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.48312F, -0.95624F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6625F, KeyframeAnimations.m_253126_(0.0F, 0.32139F, -1.01619F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.0F, 0.15563F, -1.06012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6875F, KeyframeAnimations.m_253126_(0.0F, -0.01155F, -1.08694F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.1776F, -1.09596F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Negates leg_br's values at its 32 times and is therefore identical to paw_fl's table:
     * 11.56326 at 0.0 and 0.7, and -11.51882 at 0.3875.
     */
    private static void addRunPawBrRotation(AnimationDefinition.Builder builder) {
        // This is the last leg-related channel. The four paw tables form two identical pairs,
        // paw_fl with paw_br and paw_bl with paw_fr, each the negation of its own leg's table.
        builder.m_232279_("paw_br", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(8.71871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(5.68563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.51818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.71195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-3.92415F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-7.04041F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-9.99599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-11.39861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3875F, KeyframeAnimations.m_253186_(-11.51882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-11.32497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125F, KeyframeAnimations.m_253186_(-10.9776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(-10.47749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-9.82632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-9.02724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4625F, KeyframeAnimations.m_253186_(-8.08558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(-7.00957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875F, KeyframeAnimations.m_253186_(-5.81114F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.5064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-1.66413F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.30965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(4.17964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5875F, KeyframeAnimations.m_253186_(5.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(6.73258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(7.8392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(8.81399F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375F, KeyframeAnimations.m_253186_(9.64787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(10.33489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6625F, KeyframeAnimations.m_253186_(10.87145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(11.25558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6875F, KeyframeAnimations.m_253186_(11.48632F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(11.56326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Moves tail_base on the first two components; the third stays 0. The first component swings 2
     * either side of 3.0, down to 1.0 at 0.0875 and up to 5.0 at 0.2625, completing a cycle every
     * 0.35. The second component makes one cycle per loop: 0 at 0.0, -3.5 at 0.175, 0 at 0.35 and
     * 3.5 at 0.525.
     */
    private static void addRunTailBaseRotation(AnimationDefinition.Builder builder) {
        // Values at t and t + 0.35 share the first component and negate the second, e.g. (2.13223,
        // -0.77882) at 0.025 and (2.13223, 0.77882) at 0.375. The first component is symmetric
        // about 3.0: 3.0 − 2.13223 and 3.86777 − 3.0 both give 0.86777. Of the three tail tables,
        // only this one has keyframes at 0.025, 0.0875 and 0.2625, which is what puts its 1.0 and
        // 5.0 extremes exactly on keyframes.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(2.13223F, -0.77882F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.43634F, -1.51859F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(1.05014F, -2.18221F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(1.0F, -2.47487F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.05014F, -2.73641F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(1.43634F, -3.15339F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.13223F, -3.41225F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(3.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.86777F, -3.41225F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.56366F, -3.15339F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(4.94986F, -2.73641F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(5.0F, -2.47487F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(4.94986F, -2.18221F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.56366F, -1.51859F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(3.86777F, -0.77882F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(2.13223F, 0.77882F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.43634F, 1.51859F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(1.05014F, 2.18221F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(1.0F, 2.47487F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.05014F, 2.73641F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(1.43634F, 3.15339F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.13223F, 3.41225F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(3.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(3.86777F, 3.41225F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(4.56366F, 3.15339F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.94986F, 2.73641F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(5.0F, 2.47487F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(4.94986F, 2.18221F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(4.56366F, 1.51859F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(3.86777F, 0.77882F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Follows tail_base with a delay. The first component swings about 3.0 between 1.01575 (0.1)
     * and 4.98425 (0.275), each 1.98425 from 3.0, two cycles per loop. The second component
     * reaches -3.48293 at 0.225, 0.05 after tail_base's -3.5 at 0.175, and +3.48293 at 0.575.
     */
    private static void addRunTailMidRotation(AnimationDefinition.Builder builder) {
        // It starts away from the base's values, at (3.6858, 1.20014), and holds (3.6858,
        // -1.20014) at 0.35, negating the second component at the half-loop as tail_base does. The
        // 27 keyframes are 0.025 apart except for the 0.05 steps after 0.0 and after 0.35. An edit
        // must keep the 0.0 and 0.7 keyframes equal for the loop to close.
        builder.m_232279_("tail_mid", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.6858F, 1.20014F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.95872F, -0.34523F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(1.32096F, -1.1116F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.01575F, -1.82223F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(1.10355F, -2.44149F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.56696F, -2.93832F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(2.3142F, -3.2878F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.19728F, -3.47243F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.04128F, -3.48293F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(4.67904F, -3.31879F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(4.98425F, -2.98822F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.89645F, -2.50782F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(4.43304F, -1.90166F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(3.6858F, -1.20014F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.95872F, 0.34523F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(1.32096F, 1.1116F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.01575F, 1.82223F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(1.10355F, 2.44149F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.56696F, 2.93832F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(2.3142F, 3.2878F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(3.19728F, 3.47243F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(4.04128F, 3.48293F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.67904F, 3.31879F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(4.98425F, 2.98822F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(4.89645F, 2.50782F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(4.43304F, 1.90166F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(3.6858F, 1.20014F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Lags further still: the second component peaks at -3.49874 at 0.25 and +3.49874 at 0.6,
     * 0.075 after tail_base and 0.025 after tail_mid. The first component runs about 3.0 between
     * 1.00072 (0.125) and 4.99928 (0.3), so base, mid and tip reach their extremes in turn.
     */
    private static void addRunTailTipRotation(AnimationDefinition.Builder builder) {
        // Starts at (4.28844, 2.25476) and uses the same 27 times as tail_mid. The value at 0.35,
        // (4.28844, -2.25476), is the start with the second component negated, and 0.7 returns to
        // the start. As a check after edits, 3.0 − 1.00072 and 4.99928 − 3.0 both give 1.99928,
        // keeping the first component centred on 3.0 like the other two tail tables.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.28844F, 2.25476F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(2.60737F, 0.86999F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(1.79537F, 0.09379F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.22196F, -0.6871F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(1.00072F, -1.43354F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.17545F, -2.1081F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(1.71156F, -2.67695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.50287F, -3.11156F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(3.39263F, -3.39015F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(4.20463F, -3.49874F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(4.77804F, -3.43189F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.99928F, -3.19295F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(4.82455F, -2.79391F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(4.28844F, -2.25476F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.60737F, -0.86999F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(1.79537F, -0.09379F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.22196F, 0.6871F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(1.00072F, 1.43354F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.17545F, 2.1081F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(1.71156F, 2.67695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.50287F, 3.11156F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(3.39263F, 3.39015F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.20463F, 3.49874F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(4.77804F, 3.43189F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(4.99928F, 3.19295F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(4.82455F, 2.79391F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.28844F, 2.25476F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
