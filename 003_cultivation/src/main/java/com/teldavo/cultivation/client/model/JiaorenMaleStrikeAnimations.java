/*
 * Builds one fixed keyframe clip, STRIKE, once when the class is initialised and exposes it as a
 * shared constant. createStrike makes a single builder and passes it in turn to twenty helpers.
 * Each helper adds one named channel, built from a Keyframe array, to that builder. createStrike
 * then calls m_232282_ on the builder to get the AnimationDefinition it returns. The helpers share
 * nothing but that builder and read no state, so their call order only fixes the order in which
 * channels are added. Every channel starts at time 0 and ends at 1.25 with an all-zero vector,
 * which matches the 1.25f passed when the builder is created.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Has only static members and a private constructor, so callers never make an instance and read
 * STRIKE directly. Being final, it also cannot be subclassed.
 */
public final class JiaorenMaleStrikeAnimations {

    /**
     * This is the class's only static initialiser, so the definition is built once, when the class
     * is first initialised, and every reader gets the same object. createStrike reads no static
     * field, so declaring this field first causes no ordering problem between initialisers. final
     * stops the reference from being reassigned. Whether the definition's contents can change
     * depends on AnimationDefinition itself.
     */
    public static final AnimationDefinition STRIKE = createStrike();

    /**
     * Private and empty so that no instance can be created.
     */
    private JiaorenMaleStrikeAnimations() {
    }

    /**
     * The builder never leaves this method. Each helper adds its channel to it, and only the built
     * result is returned. Adding, removing or reordering a helper call changes only which channels
     * are added, or their order. No helper depends on another having run first, because each one
     * writes its own literal data under its own name.
     */
    private static AnimationDefinition createStrike() {
        // 1.25f equals the last keyframe time in all twenty channels, and every time in them is a
        // whole multiple of 1.25/38, about 0.032895. If the clip is retimed, change this value and
        // the final 1.2500F times together so they stay equal.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.25f);
        // The trunk comes first: body, then chest, then head. Their first eight keyframes are tied
        // together by fixed ratios, traced in the chest and head helpers.
        addStrikeBodyRotation(builder);
        // The chest's early values are derived from body's and in turn mirrored by head's. Editing
        // this channel alone therefore breaks two relationships.
        addStrikeChestRotation(builder);
        // Up to 0.296053 the head's non-zero values are the chest's values with opposite sign, on
        // swapped axes.
        addStrikeHeadRotation(builder);
        // The hair, ear, mantle and sash channels start later than the trunk and skip more grid
        // steps. For example, hair_1's first moving keyframe is at 0.131579, against 0.032895 for
        // body.
        addStrikeHair1Rotation(builder);
        // hair_2 starts one grid step after hair_1, at 0.164474, and reaches its low later and
        // deeper.
        addStrikeHair2Rotation(builder);
        // ear_l is added here and ear_r only after the left arm. The two carry mirrored data no
        // matter where they sit in this list.
        addStrikeEarLRotation(builder);
        // The left arm chain is arm_l, then forearm_l. Its values build smoothly to about 15 to 23
        // in size, with no sudden reversal.
        addStrikeArmLRotation(builder);
        // forearm_l moves only its first component. That component holds near -20 through the
        // middle of the clip while arm_l changes.
        addStrikeForearmLRotation(builder);
        // ear_r has the same times as ear_l, with y and z negated.
        addStrikeEarRRotation(builder);
        // The right arm chain (arm_r, forearm_r, hand_r) has the largest and fastest changes in
        // the clip. arm_r's first component swings by about 97 between 0.296053 and 0.526316.
        addStrikeArmRRotation(builder);
        // forearm_r bends hard early, opens, then bends again; its second and third components are
        // non-zero only between 0.296053 and 0.493421.
        addStrikeForearmRRotation(builder);
        // hand_r's sharp reversal falls at the same times as arm_r's, 0.460526 and 0.493421, so
        // the two chains stay in step.
        addStrikeHandRRotation(builder);
        // The cloth channels are mantle_l, sash_l and sash_r. All their values stay under 3 in
        // size.
        addStrikeMantleLRotation(builder);
        // sash_l's z component is mirrored in time about 0.625, where it is exactly 0.
        addStrikeSashLRotation(builder);
        // sash_r moves roughly opposite to sash_l on y and z, but its keyframe times differ from
        // sash_l's.
        addStrikeSashRRotation(builder);
        // The four tail channels open with the same ratio between components. Each later segment
        // peaks later and about one tail_1 size larger than the one before.
        addStrikeTail1Rotation(builder);
        // tail_2's high and low each come one grid step after tail_1's and are about twice as
        // large.
        addStrikeTail2Rotation(builder);
        // tail_3's high and low come one and two grid steps after tail_2's and are about three
        // times tail_1's.
        addStrikeTail3Rotation(builder);
        // tail_4 is the last and largest segment. Its low is -5.990562 at 0.690789.
        addStrikeTail4Rotation(builder);
        // weapon_root is added last and is the only channel built with Targets.f_232252_ and
        // m_253004_.
        addStrikeWeaponRootScale(builder);
        // m_232282_ runs only after all twenty channels are on the builder. After this return the
        // builder is no longer referenced, and STRIKE holds the result.
        return builder.m_232282_();
    }

    /**
     * Swings body one way, then back past rest. The second component climbs to 11.993822 at
     * 0.296053 and crosses zero between 0.361842 (5.280859) and 0.427632 (-8.182122). It bottoms
     * at -14.994487 at 0.493421, then eases to 0 at 1.25. Up to 0.296053 the components keep fixed
     * ratios: z is -y/4 (11.993822 / -4 = -2.998455) and x is about -5/12 of y. From 0.723684 on,
     * y is -8/3 of x and z is 2/3 of x. For example, x = 2.186908 at 0.888158 gives y = -5.831754
     * and z = 1.457938.
     */
    private static void addStrikeBodyRotation(AnimationDefinition.Builder builder) {
        // Every time here is a whole multiple of 1.25/38: 0.197368 is 6 steps and 0.6250 is 19.
        // Gaps such as 0.098684 to 0.197368 skip grid steps without leaving the grid. A new
        // keyframe placed on a grid step lines up in time with the other channels' keyframes.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(-0.167161F, 0.401186F, -0.100297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(-0.615912F, 1.478188F, -0.369547F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(-1.267154F, 3.041169F, -0.760292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(-3.644846F, 8.747631F, -2.186908F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(-4.315072F, 10.356172F, -2.589043F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(-4.792298F, 11.501515F, -2.875379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(-4.997426F, 11.993822F, -2.998455F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(-4.12412F, 10.310803F, -2.56206F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(-1.516001F, 5.280859F, -1.258001F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(5.464804F, -8.182122F, 2.232402F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(8.093847F, -13.252418F, 3.546923F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(8.995275F, -14.994487F, 3.998425F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(8.523759F, -14.444386F, 3.841253F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(7.474434F, -13.220173F, 3.491478F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6250F, KeyframeAnimations.m_253186_(4.749271F, -10.040816F, 2.58309F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(3.62689F, -8.731372F, 2.208963F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(3.033614F, -8.039216F, 2.011205F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(2.98379F, -7.956773F, 1.989193F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(2.91129F, -7.76344F, 1.94086F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(2.78765F, -7.433734F, 1.858433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(2.620572F, -6.988192F, 1.747048F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(2.186908F, -5.831754F, 1.457938F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.052632F, KeyframeAnimations.m_253186_(0.881705F, -2.351213F, 0.587803F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(0.432945F, -1.154521F, 0.28863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(0.255084F, -0.680225F, 0.170056F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(0.118505F, -0.316014F, 0.079004F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.217105F, KeyframeAnimations.m_253186_(0.03091F, -0.082427F, 0.020607F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Follows body at a smaller size. Up to 0.296053, chest y is 0.75 of body y (11.993822 × 0.75
     * = 8.995366), and chest x equals body z at the same time (-2.998455 in both). The reverse
     * swing is also smaller: y bottoms at -13.995702, against body's -14.994487. From 0.789474, z
     * is held at 0 and y is five times x (-0.989581 × 5 = -4.947905) until both reach 0 at 1.25.
     */
    private static void addStrikeChestRotation(AnimationDefinition.Builder builder) {
        // Uses the same target constant, interpolation constant and time grid as body. After
        // 0.559211, though, the times differ (0.592105 here, 0.6250 in body), so late in the clip
        // the two channels' keyframes do not pair one to one.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(-0.100297F, 0.30089F, -0.066864F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(-0.369547F, 1.108641F, -0.246365F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(-0.760292F, 2.280876F, -0.506861F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(-2.186908F, 6.560723F, -1.457938F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(-2.589043F, 7.767129F, -1.726029F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(-2.875379F, 8.626136F, -1.916919F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(-2.998455F, 8.995366F, -1.99897F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(-2.436934F, 7.561054F, -1.749749F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(-0.760286F, 3.276287F, -1.004572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(3.727374F, -8.192178F, 0.989944F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(5.417473F, -12.511319F, 1.741099F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(5.996657F, -13.995702F, 1.999045F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(5.654154F, -13.555341F, 1.901187F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(4.855942F, -12.529068F, 1.673126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(3.753923F, -11.112186F, 1.358264F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(1.246077F, -7.887814F, 0.641736F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(0.144058F, -6.470932F, 0.326874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-0.654154F, -5.444659F, 0.098813F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-0.996657F, -5.004298F, 0.000955F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-0.989581F, -4.947905F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(-0.955522F, -4.777608F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-0.901305F, -4.506527F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(-0.746925F, -3.734624F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.052632F, KeyframeAnimations.m_253186_(-0.356026F, -1.780131F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(-0.177597F, -0.887984F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(-0.04924F, -0.2462F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.217105F, KeyframeAnimations.m_253186_(-0.012915F, -0.064575F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Up to 0.296053, head x is minus chest z, head y is minus chest y, and head z is 0. For
     * example, chest (-2.998455, 8.995366, -1.99897) pairs with head (1.99897, -8.995366, 0).
     * After that the head follows its own path, reaching y = 12.995224 at 0.493421. From 0.822368
     * only y is non-zero, easing from 2.866565 to 0. Editing chest's first eight keyframes without
     * matching edits here breaks that mirror.
     */
    private static void addStrikeHeadRotation(AnimationDefinition.Builder builder) {
        // There is no keyframe between 0.888158 and 1.118421, seven grid steps. Values in that
        // stretch come only from interpolating between those two points with f_232229_.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(0.066864F, -0.30089F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(0.246365F, -1.108641F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(0.506861F, -2.280876F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(1.457938F, -6.560723F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(1.726029F, -7.767129F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(1.916919F, -8.626136F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(1.99897F, -8.995366F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(1.56206F, -7.623617F, -0.125126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(0.258001F, -3.525145F, -0.497714F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(-3.232402F, 7.444692F, -1.494972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-4.546923F, 11.576045F, -1.87055F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-4.997612F, 12.995224F, -1.999045F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-4.752967F, 12.505935F, -1.901187F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-4.182816F, 11.365631F, -1.673126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-3.395659F, 9.791318F, -1.358264F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-1.604341F, 6.208682F, -0.641736F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-0.817184F, 4.634369F, -0.326874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-0.247033F, 3.494065F, -0.098813F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-0.002388F, 3.004776F, -0.000955F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(0.0000F, 2.866565F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(0.0000F, 2.491689F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(0.0000F, 0.53279F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(0.0000F, 0.14772F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Stays at rest until 0.131579. Its z component is mirrored about 0.625: 0.041444 at 0.131579
     * pairs with -0.041444 at 1.118421, 0.410763 at 0.394737 with -0.410763 at 0.855263, and
     * 0.28625 at 0.526316 with -0.28625 at 0.723684. Each pair sits the same number of grid steps
     * either side of 0.625. x goes down to -1.499679 at 0.493421 and up to 0.724988 at 0.888158
     * before returning to 0.
     */
    private static void addStrikeHair1Rotation(AnimationDefinition.Builder builder) {
        // All values stay under 1.5 in size, far below the trunk's. Times skip more grid steps
        // than body's: 0.263158 to 0.394737 is four steps.
        builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.131579F, KeyframeAnimations.m_253186_(-0.011384F, -0.04175F, 0.041444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(-0.152343F, -0.161902F, 0.12137F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(-0.439197F, -0.360652F, 0.234057F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(-1.212072F, -0.779911F, 0.410763F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-1.460718F, -0.848181F, 0.394885F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-1.499679F, -0.82156F, 0.351652F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-1.471019F, -0.752112F, 0.28625F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-1.210991F, -0.499154F, 0.104622F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-0.171632F, 0.205015F, -0.28625F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(0.331802F, 0.472188F, -0.394885F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(0.652525F, 0.593549F, -0.410763F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(0.724988F, 0.595332F, -0.38636F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.953947F, KeyframeAnimations.m_253186_(0.701687F, 0.501671F, -0.292572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(0.176745F, 0.096825F, -0.041444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(0.038242F, 0.017893F, -0.00563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Starts one grid step after hair_1 (0.164474 against 0.131579). It reaches its x low later
     * and deeper: -2.389172 at 0.559211, against hair_1's -1.499679 at 0.493421. Its first moving
     * keyframe has a positive x (0.107997), and x turns negative only at 0.230263, whereas hair_1
     * is negative from its first step.
     */
    private static void addStrikeHair2Rotation(AnimationDefinition.Builder builder) {
        // The last moving keyframe is at 1.184211, with every value under 0.07, so the final
        // stretch to 1.25 is a small settle to zero.
        builder.m_232279_("hair_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(0.107997F, -0.005866F, 0.045574F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(-0.042583F, -0.142342F, 0.16087F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(-0.430527F, -0.396197F, 0.337058F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-1.949465F, -1.138767F, 0.716133F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-2.329805F, -1.230105F, 0.694096F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-2.389172F, -1.19707F, 0.632188F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-2.349076F, -1.110629F, 0.539548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-1.981291F, -0.800843F, 0.287057F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-1.323531F, -0.382518F, 0.003274F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(-0.206609F, 0.200815F, -0.321585F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(0.341217F, 0.422861F, -0.401714F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(0.508033F, 0.467523F, -0.397737F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.953947F, KeyframeAnimations.m_253186_(0.597971F, 0.470109F, -0.369021F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.019737F, KeyframeAnimations.m_253186_(0.573773F, 0.376815F, -0.262267F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(0.066528F, 0.033333F, -0.017604F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * x is 0 at every keyframe, so only y and z move. z falls to -0.72523 at 0.427632 and rises to
     * 0.72523 at 0.822368, six grid steps either side of 0.625. y runs from -0.984768 at 0.493421
     * to 0.542369 at 0.921053.
     */
    private static void addStrikeEarLRotation(AnimationDefinition.Builder builder) {
        // Pairs with ear_r, which has identical times with this channel's y and z negated. Any
        // change here needs the negated change there to keep the two channels mirrored.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(0.0000F, -0.062146F, -0.132962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(0.0000F, -0.219368F, -0.30683F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(0.0000F, -0.723692F, -0.676129F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(0.0000F, -0.925295F, -0.72523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(0.0000F, -0.984768F, -0.615391F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(0.0000F, -0.735747F, -0.183089F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(0.0000F, -0.004465F, 0.500937F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(0.0000F, 0.438524F, 0.72523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(0.0000F, 0.542369F, 0.604174F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(0.0000F, 0.11606F, 0.072527F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Moves all three components throughout, in stretches with fixed relationships. Up to 0.296053
     * the values grow together to about (-15, -7, -18), reaching (-14.992277, -6.996396,
     * -17.990732). From 0.526316 to 0.789474, x + y stays at -8 (for example, -9.91775 + 1.91775
     * at 0.625). From 0.822368 on, y is x/3 and z is 4x/3: x = -5.956999 gives -1.985666 and
     * -7.942665, and x = -0.091496 at 1.217105 gives -0.030499 and -0.121995.
     */
    private static void addStrikeArmLRotation(AnimationDefinition.Builder builder) {
        // z reaches its most negative value, -23.893717, at 0.493421, the same time that body's
        // second component reaches its low of -14.994487.
        builder.m_232279_("arm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(-0.501483F, -0.234025F, -0.601779F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(-1.847735F, -0.862276F, -2.217281F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(-3.801461F, -1.774015F, -4.561753F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.131579F, KeyframeAnimations.m_253186_(-6.125367F, -2.858504F, -7.35044F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(-8.582157F, -4.005007F, -10.298589F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(-10.934539F, -5.102785F, -13.121446F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(-12.945215F, -6.041101F, -15.534259F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(-14.376893F, -6.709217F, -17.252272F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(-14.992277F, -6.996396F, -17.990732F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(-14.844705F, -6.430585F, -18.31059F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(-14.372732F, -4.700016F, -19.254538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(-13.719224F, -2.303823F, -20.56155F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(-13.022548F, 0.250659F, -21.954905F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-12.421065F, 2.456094F, -23.15787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-12.053142F, 3.805147F, -23.893717F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-11.945161F, 3.945161F, -23.853764F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-11.540322F, 3.540322F, -22.774193F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-10.829492F, 2.829492F, -20.878645F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-9.91775F, 1.91775F, -18.447332F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-7.911848F, -0.088152F, -13.098261F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-7.027847F, -0.972153F, -10.740924F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-6.363251F, -1.636749F, -8.96867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-6.023141F, -1.976859F, -8.061711F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(-5.956999F, -1.985666F, -7.942665F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-5.750757F, -1.916919F, -7.667676F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(-5.399397F, -1.799799F, -7.199196F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(-4.931042F, -1.643681F, -6.574723F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.986842F, KeyframeAnimations.m_253186_(-3.755842F, -1.251947F, -5.007789F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.085526F, KeyframeAnimations.m_253186_(-1.818673F, -0.606224F, -2.424898F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(-1.238948F, -0.412983F, -1.65193F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(-0.739094F, -0.246365F, -0.985458F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(-0.347235F, -0.115745F, -0.46298F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.217105F, KeyframeAnimations.m_253186_(-0.091496F, -0.030499F, -0.121995F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Only the first component moves; the other two are 0 at every keyframe. It drops to -22.98816
     * at 0.296053 and stays between -20.587097 and -19.93797 from 0.493421 to 0.592105. It then
     * shrinks toward 0, passing -6.667628 at 0.986842.
     */
    private static void addStrikeForearmLRotation(AnimationDefinition.Builder builder) {
        // Up to 0.394737 there is a keyframe on every grid step. The next one is at 0.493421,
        // three steps later, so the value over that gap comes from interpolation alone.
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(-0.76894F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(-2.833193F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(-5.828906F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.131579F, KeyframeAnimations.m_253186_(-9.392229F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(-13.159308F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(-16.766293F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(-19.84933F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(-22.04457F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(-22.98816F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(-22.903942F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(-22.599941F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(-22.151155F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-20.587097F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-20.210182F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-20.013988F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-19.93797F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-19.628649F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-19.08394F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-18.331015F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-17.397038F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-16.30918F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-15.094607F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-12.393998F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.986842F, KeyframeAnimations.m_253186_(-6.667628F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.052632F, KeyframeAnimations.m_253186_(-4.076561F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.085526F, KeyframeAnimations.m_253186_(-2.944147F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(-1.956703F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(-1.141398F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(-0.5254F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.217105F, KeyframeAnimations.m_253186_(-0.135878F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Has the same times as ear_l, with y and z negated at each keyframe and x always 0. For
     * example, ear_l's (0, -0.925295, -0.72523) at 0.427632 appears here as (0, 0.925295,
     * 0.72523).
     */
    private static void addStrikeEarRRotation(AnimationDefinition.Builder builder) {
        // The name string is the only link between this data and a part, and nothing in this file
        // checks that ear_r or any other name exists.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(0.0000F, 0.062146F, 0.132962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(0.0000F, 0.219368F, 0.30683F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(0.0000F, 0.723692F, 0.676129F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(0.0000F, 0.925295F, 0.72523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(0.0000F, 0.984768F, 0.615391F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(0.0000F, 0.735747F, 0.183089F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(0.0000F, 0.004465F, -0.500937F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(0.0000F, -0.438524F, -0.72523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(0.0000F, -0.542369F, -0.604174F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(0.0000F, -0.11606F, -0.072527F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Has the widest swing in the clip. x climbs to 27.660727 at 0.296053, then turns sharply,
     * passing -1.720795 at 0.361842 and reaching -69.347496 at 0.526316, about 97 in all. Between
     * 0.427632 and 0.493421, x falls by more than 22 per grid step. From 0.723684 to the end, y is
     * x/2 and z is -x/4: for example, -31.995382 gives -15.997691 and 7.998846.
     */
    private static void addStrikeArmRRotation(AnimationDefinition.Builder builder) {
        // z peaks at 35.689068 at 0.394737, after x has already started down, and only then drops
        // to -8.70809 at 0.526316. The z and x swings are therefore offset in time.
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(0.999049F, 0.642246F, 1.034729F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(3.669281F, 2.358823F, 3.800326F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(7.520325F, 4.834495F, 7.788908F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.131579F, KeyframeAnimations.m_253186_(12.061812F, 7.754022F, 12.492591F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(16.80337F, 10.802166F, 17.40349F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(21.25463F, 13.66369F, 22.013721F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(24.925217F, 16.023354F, 25.815403F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(27.324764F, 17.56592F, 28.30065F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(27.660727F, 17.955748F, 29.051628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(16.608484F, 16.51415F, 30.733492F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(-1.720795F, 14.123375F, 33.52273F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(-15.95674F, 12.266512F, 35.689068F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(-22.27957F, 9.037221F, 32.296528F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-44.41051F, -6.2842F, 13.14475F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-66.18608F, -21.359594F, -5.699492F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-69.347496F, -23.86263F, -8.70809F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-64.717865F, -22.887972F, -6.63694F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-57.115803F, -21.287537F, -3.236017F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-48.293922F, -19.4303F, 0.710614F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-40.004833F, -17.685228F, 4.41889F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-34.001156F, -16.421295F, 7.104747F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-31.995382F, -15.997691F, 7.998846F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-31.56376F, -15.78188F, 7.89094F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-30.49462F, -15.24731F, 7.623655F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(-28.87977F, -14.439885F, 7.219942F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-26.811018F, -13.405509F, 6.702755F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(-24.380175F, -12.190087F, 6.095044F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(-21.679047F, -10.839523F, 5.419761F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.953947F, KeyframeAnimations.m_253186_(-18.799442F, -9.399721F, 4.69986F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.019737F, KeyframeAnimations.m_253186_(-12.872041F, -6.43602F, 3.21801F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.052632F, KeyframeAnimations.m_253186_(-10.00786F, -5.00393F, 2.501965F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.085526F, KeyframeAnimations.m_253186_(-7.332438F, -3.666219F, 1.83311F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(-4.937583F, -2.468792F, 1.234396F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(-2.915103F, -1.457552F, 0.728776F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(-1.356807F, -0.678404F, 0.339202F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.217105F, KeyframeAnimations.m_253186_(-0.354503F, -0.177252F, 0.088626F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Bends hard first, with x reaching -71.24984 at 0.263158. It then opens to -5.458828 at
     * 0.526316 and bends again to about -26.85 around 0.7 before easing to 0. y and z are non-zero
     * only from 0.296053 to 0.493421, and there z is -0.75 of y at each keyframe (3.99704 gives
     * -2.99778).
     */
    private static void addStrikeForearmRRotation(AnimationDefinition.Builder builder) {
        // x is almost the same at 0.690789 and 0.723684 (-26.849915 and -26.854109), so the second
        // bend levels off across that step before the return to 0.
        builder.m_232279_("forearm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(-2.747706F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(-10.056867F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(-20.526543F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.131579F, KeyframeAnimations.m_253186_(-32.7558F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(-45.343693F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(-56.88929F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(-65.991646F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(-71.24984F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(-70.659904F, 0.127628F, -0.095721F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(-61.501995F, 0.99981F, -0.749857F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(-48.13429F, 2.272925F, -1.704694F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(-35.872185F, 3.440744F, -2.580558F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(-30.031082F, 3.99704F, -2.99778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-21.857756F, 2.697241F, -2.022931F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-7.776022F, 0.444164F, -0.333123F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-5.458828F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-8.662961F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-13.774142F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-19.422365F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-24.237623F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-26.849915F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-26.854109F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-26.20161F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-25.088852F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(-23.585148F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-21.759813F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(-19.682169F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(-17.42153F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.019737F, KeyframeAnimations.m_253186_(-10.234802F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.052632F, KeyframeAnimations.m_253186_(-7.935345F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.085526F, KeyframeAnimations.m_253186_(-5.799475F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(-3.896508F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(-2.29576F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(-1.066549F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.217105F, KeyframeAnimations.m_253186_(-0.27819F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Up to 0.296053, x is twice z and y is -z: (0.534915, -0.267457, 0.267457) at the first step
     * and (15.991763, -7.995881, 7.995881) at the peak. Between 0.427632 and 0.493421 all three
     * components reverse, with x going from 11.004918 to -18.335651. From 0.756579 only x moves,
     * easing from -4.984492 to 0.
     */
    private static void addStrikeHandRRotation(AnimationDefinition.Builder builder) {
        // The reversal keyframes at 0.460526 and 0.493421 appear in arm_r as well. Retiming one
        // channel without the other moves the hand's flip away from the arm's.
        builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(0.534915F, -0.267457F, 0.267457F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(1.970917F, -0.985458F, 0.985458F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(4.054891F, -2.027446F, 2.027446F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.131579F, KeyframeAnimations.m_253186_(6.533724F, -3.266862F, 3.266862F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(9.154301F, -4.577151F, 4.577151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(11.663508F, -5.831754F, 5.831754F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(13.80823F, -6.904115F, 6.904115F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(15.335353F, -7.667676F, 7.667676F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(15.991763F, -7.995881F, 7.995881F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(15.366664F, -7.493332F, 6.986663F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(13.682043F, -6.145634F, 4.291269F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(11.904102F, -4.723282F, 1.446563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(11.004918F, -4.003935F, 0.007869F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(0.252237F, 0.559657F, -3.908277F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-18.335651F, 8.445428F, -10.667509F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-21.755493F, 9.856173F, -11.827407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-19.998322F, 8.822543F, -10.587051F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-17.04756F, 7.0868F, -8.504159F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-9.952441F, 2.9132F, -3.495841F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-7.001678F, 1.177457F, -1.412949F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-5.244507F, 0.143827F, -0.172593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-4.984492F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-4.867973F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-4.349259F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(-3.556978F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.085526F, KeyframeAnimations.m_253186_(-1.224657F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(-0.489176F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.217105F, KeyframeAnimations.m_253186_(-0.059719F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * The first moving keyframe, at 0.098684, is tiny (x = 0.000573), and x goes negative only
     * from 0.164474. x reaches its low of -1.969536 at 0.493421 and its high of 1.095584 at
     * 0.888158. Every component stays under 2 in size.
     */
    private static void addStrikeMantleLRotation(AnimationDefinition.Builder builder) {
        // Keyframes here are sparse, with gaps of up to five grid steps (0.953947 to 1.118421).
        // Between them the values come from interpolating with f_232229_.
        builder.m_232279_("mantle_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(0.000573F, 0.0166F, -0.010171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(-0.124293F, -0.027737F, -0.117545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(-0.438737F, -0.179681F, -0.36174F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(-1.675726F, -0.914266F, -1.233382F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-1.95309F, -1.139445F, -1.389503F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-1.969536F, -1.190037F, -1.374542F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-1.892988F, -1.189342F, -1.291493F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-1.471494F, -1.028335F, -0.936418F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-0.782884F, -0.688252F, -0.406419F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(0.344993F, -0.046964F, 0.40687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(0.877049F, 0.302898F, 0.759736F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(1.027864F, 0.420953F, 0.847477F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(1.095584F, 0.494008F, 0.873841F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.953947F, KeyframeAnimations.m_253186_(1.006421F, 0.508702F, 0.767023F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.118421F, KeyframeAnimations.m_253186_(0.23212F, 0.140252F, 0.161997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(0.04801F, 0.0316F, 0.031822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * z is mirrored about 0.625, where it is exactly 0: -0.209244 at 0.592105 pairs with 0.209244
     * at 0.657895, -0.703304 at 0.493421 with 0.703304 at 0.756579, -0.821527 at 0.394737 with
     * 0.821527 at 0.855263, and -0.468113 at 0.263158 with 0.468113 at 0.986842. x and y do not
     * follow that mirror: x reaches its low of -2.84997 at 0.526316 and its high of 1.165549 at
     * 0.921053.
     */
    private static void addStrikeSashLRotation(AnimationDefinition.Builder builder) {
        // Editing one z value of such a pair without its partner breaks the symmetry about 0.625
        // that the rest of this channel keeps.
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.131579F, KeyframeAnimations.m_253186_(0.029856F, -0.074554F, -0.082888F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(-0.173772F, -0.289111F, -0.242739F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(-0.654275F, -0.644022F, -0.468113F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(-2.116834F, -1.392698F, -0.821527F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-2.683603F, -1.514609F, -0.78977F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-2.826331F, -1.467072F, -0.703304F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-2.84997F, -1.343057F, -0.5725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-2.746824F, -1.147459F, -0.404356F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-2.519577F, -0.891346F, -0.209244F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6250F, KeyframeAnimations.m_253186_(-2.181244F, -0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-1.754068F, -0.266662F, 0.209244F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-0.253331F, 0.632592F, 0.703304F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(0.593346F, 0.987172F, 0.828834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(0.888675F, 1.05991F, 0.821527F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(1.080019F, 1.063094F, 0.772719F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(1.165549F, 1.004276F, 0.690484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.986842F, KeyframeAnimations.m_253186_(1.05829F, 0.753495F, 0.468113F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.085526F, KeyframeAnimations.m_253186_(0.51634F, 0.291419F, 0.151956F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(0.182762F, 0.086127F, 0.036713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Moves roughly opposite to sash_l on y and z. Where sash_l's y falls to -1.514609, this
     * channel's y rises to 1.64128 at 0.493421. Its z goes positive first (0.919893 at 0.427632)
     * and then negative (-0.733559 at 0.855263). x has the same sign pattern as sash_l's, lowest
     * near -2.98 at 0.526316 and 0.559211.
     */
    private static void addStrikeSashRRotation(AnimationDefinition.Builder builder) {
        // The times differ from sash_l's (0.230263 and 0.296053 here, 0.263158 there), so the two
        // sashes cannot be edited keyframe for keyframe as a pair the way ear_l and ear_r can.
        builder.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.131579F, KeyframeAnimations.m_253186_(0.096024F, 0.033883F, 0.060079F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.197368F, KeyframeAnimations.m_253186_(-0.030495F, 0.21405F, 0.206394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(-0.197148F, 0.365614F, 0.313115F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(-0.752322F, 0.766041F, 0.563847F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(-1.521615F, 1.206154F, 0.796192F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(-2.306467F, 1.542158F, 0.919893F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-2.860267F, 1.64128F, 0.868804F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-2.983787F, 1.57749F, 0.771257F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-2.983217F, 1.436791F, 0.630298F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-2.854206F, 1.226245F, 0.454191F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-2.60293F, 0.958851F, 0.254297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-1.807182F, 0.327867F, -0.162293F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-0.329963F, -0.538328F, -0.629588F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(0.461875F, -0.856553F, -0.733559F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(0.725773F, -0.912987F, -0.718441F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(0.887758F, -0.903948F, -0.665354F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.986842F, KeyframeAnimations.m_253186_(0.921794F, -0.730688F, -0.482333F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(0.191343F, -0.101161F, -0.049459F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Opens with x, y and z in the ratio 1 : 1.375 : -0.75 (0.104837, 0.14415, -0.078627, then
     * 0.712149 × 1.375 = 0.979205), the same ratio the other three tail channels start with. y
     * peaks at 1.095839 at 0.296053 and reaches its low of -1.494076 at 0.559211. From 0.921053, x
     * and z are 0 and only y eases back.
     */
    private static void addStrikeTail1Rotation(AnimationDefinition.Builder builder) {
        // tail_2 to tail_4 repeat this shape later in time and at larger size, as traced in their
        // helpers.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(0.104837F, 0.14415F, -0.078627F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(0.712149F, 0.979205F, -0.534112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(0.797599F, 1.095839F, -0.597759F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(0.709107F, 0.942452F, -0.515167F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(0.519714F, 0.61417F, -0.338399F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(-0.289348F, -0.788203F, 0.416724F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-0.517819F, -1.184219F, 0.629964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-0.664927F, -1.439207F, 0.767265F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-0.697927F, -1.494076F, 0.79763F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-0.660016F, -1.385761F, 0.754304F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-0.583759F, -1.167883F, 0.667153F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-0.140446F, 0.098727F, 0.160509F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-0.056342F, 0.339021F, 0.064391F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(-0.007448F, 0.47872F, 0.008512F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(0.0000F, 0.449104F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(0.0000F, 0.072956F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Its y high (2.197871) and low (-2.998081) each come one grid step after tail_1's (0.328947
     * against 0.296053, and 0.592105 against 0.559211). Both are about twice tail_1's. From
     * 0.888158 only y is non-zero, starting at 0.999777.
     */
    private static void addStrikeTail2Rotation(AnimationDefinition.Builder builder) {
        // The opening keyframe at 0.032895 keeps the 1 : 1.375 : -0.75 ratio: 0.043252 × 1.375 =
        // 0.059471, and × -0.75 = -0.032439.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(0.043252F, 0.059471F, -0.032439F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(0.33473F, 0.460253F, -0.251047F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(1.410807F, 1.939859F, -1.058105F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(1.598452F, 2.197871F, -1.198839F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(1.510678F, 2.045175F, -1.116633F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(1.197676F, 1.502639F, -0.824498F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(0.728948F, 0.690176F, -0.387018F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(-0.384066F, -1.239047F, 0.651795F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(-0.88254F, -2.103069F, 1.117037F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-1.245117F, -2.731536F, 1.455443F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-1.398893F, -2.998081F, 1.598966F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-1.358153F, -2.880438F, 1.552175F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-1.231011F, -2.517174F, 1.40687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-1.04267F, -1.979058F, 1.191623F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-0.355645F, -0.016127F, 0.406451F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(-0.167696F, 0.520868F, 0.191653F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-0.041143F, 0.88245F, 0.04702F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(0.0000F, 0.999777F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.953947F, KeyframeAnimations.m_253186_(0.0000F, 0.906434F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.151316F, KeyframeAnimations.m_253186_(0.0000F, 0.179769F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * y peaks at 3.278115 at 0.361842, one grid step after tail_2's peak, and reaches its low of
     * -4.434282 at 0.657895, two steps after tail_2's low. Both are about three times tail_1's. x
     * and z are 0 from 0.986842, while y is still 1.374826 there.
     */
    private static void addStrikeTail3Rotation(AnimationDefinition.Builder builder) {
        // The opening keyframe keeps the shared tail ratio: 0.05084 × 1.375 = 0.069905, and ×
        // -0.75 = -0.03813.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(0.05084F, 0.069905F, -0.03813F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(0.401511F, 0.552078F, -0.301133F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.230263F, KeyframeAnimations.m_253186_(1.575731F, 2.16663F, -1.181798F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.296053F, KeyframeAnimations.m_253186_(2.100368F, 2.888006F, -1.575276F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(2.281682F, 3.137313F, -1.711262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(2.384084F, 3.278115F, -1.788063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(2.358268F, 3.227665F, -1.76105F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(2.002254F, 2.610573F, -1.42877F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(1.372405F, 1.518836F, -0.840912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.559211F, KeyframeAnimations.m_253186_(-1.066558F, -2.7087F, 1.435454F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-1.698156F, -3.80347F, 2.024945F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-2.056795F, -4.425111F, 2.359675F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-2.076999F, -4.434282F, 2.373713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-1.929324F, -4.012355F, 2.204942F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-1.676318F, -3.28948F, 1.915792F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-1.354758F, -2.370737F, 1.548295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.822368F, KeyframeAnimations.m_253186_(-0.653088F, -0.365965F, 0.746386F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-0.346533F, 0.509906F, 0.396038F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(-0.118536F, 1.161326F, 0.135469F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(-0.005874F, 1.483218F, 0.006713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.986842F, KeyframeAnimations.m_253186_(0.0000F, 1.374826F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(0.0000F, 0.164137F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * The last and largest segment of the tail chain. y peaks at 4.396825 at 0.427632 and reaches
     * its low of -5.990562 at 0.690789. Across tail_1 to tail_4 the highs run about 1.1, 2.2, 3.3
     * and 4.4, and the lows -1.5, -3.0, -4.4 and -6.0, each later in time than the one before.
     * Changing one segment's timing without its neighbours breaks that steady growth and delay.
     */
    private static void addStrikeTail4Rotation(AnimationDefinition.Builder builder) {
        // Has keyframes on most grid steps, more densely than tail_1, which skips from 0.065789 to
        // 0.230263. Its own opening keyframe keeps the shared ratio: 0.054543 × 1.375 = 0.074996.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.032895F, KeyframeAnimations.m_253186_(0.054543F, 0.074996F, -0.040907F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.065789F, KeyframeAnimations.m_253186_(0.206301F, 0.283664F, -0.154726F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.098684F, KeyframeAnimations.m_253186_(0.437471F, 0.601522F, -0.328103F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.164474F, KeyframeAnimations.m_253186_(1.06682F, 1.466878F, -0.800115F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.263158F, KeyframeAnimations.m_253186_(2.161298F, 2.971785F, -1.620974F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.328947F, KeyframeAnimations.m_253186_(2.783526F, 3.827348F, -2.087644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.361842F, KeyframeAnimations.m_253186_(3.008997F, 4.137372F, -2.256748F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.394737F, KeyframeAnimations.m_253186_(3.153634F, 4.336247F, -2.365225F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.427632F, KeyframeAnimations.m_253186_(3.198168F, 4.396825F, -2.398291F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.460526F, KeyframeAnimations.m_253186_(2.894546F, 3.870547F, -2.11491F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.493421F, KeyframeAnimations.m_253186_(2.172153F, 2.618399F, -1.440676F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.526316F, KeyframeAnimations.m_253186_(1.176801F, 0.893123F, -0.511681F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.592105F, KeyframeAnimations.m_253186_(-1.049534F, -2.965858F, 1.566231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(-1.988894F, -4.594083F, 2.442968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.657895F, KeyframeAnimations.m_253186_(-2.617967F, -5.684477F, 3.030103F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.690789F, KeyframeAnimations.m_253186_(-2.796697F, -5.990562F, 3.196225F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.723684F, KeyframeAnimations.m_253186_(-2.663823F, -5.610924F, 3.044369F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.756579F, KeyframeAnimations.m_253186_(-2.372462F, -4.778463F, 2.711385F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.789474F, KeyframeAnimations.m_253186_(-1.97165F, -3.633286F, 2.253314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.855263F, KeyframeAnimations.m_253186_(-1.037822F, -0.965206F, 1.186082F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.888158F, KeyframeAnimations.m_253186_(-0.60288F, 0.277485F, 0.689006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.921053F, KeyframeAnimations.m_253186_(-0.254636F, 1.272469F, 0.291012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.953947F, KeyframeAnimations.m_253186_(-0.042126F, 1.87964F, 0.048144F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.986842F, KeyframeAnimations.m_253186_(0.0000F, 1.989193F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.019737F, KeyframeAnimations.m_253186_(0.0000F, 1.858433F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.052632F, KeyframeAnimations.m_253186_(0.0000F, 1.611838F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.184211F, KeyframeAnimations.m_253186_(0.0000F, 0.28863F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.217105F, KeyframeAnimations.m_253186_(0.0000F, 0.079004F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Unlike every other helper, this one uses Targets.f_232252_ and builds each vector with
     * m_253004_, whose arguments are written as double literals rather than F-suffixed floats.
     * Both keyframes, at 0 and at 1.25, carry the same zero triple, so this channel holds one
     * value from start to end.
     */
    private static void addStrikeWeaponRootScale(AnimationDefinition.Builder builder) {
        // Its two keyframes span the same 0 to 1.25 range as every other channel and the 1.25f
        // given to the builder.
        builder.m_232279_("weapon_root", new AnimationChannel(AnimationChannel.Targets.f_232252_, new Keyframe[]{
                new Keyframe(0.0000F, KeyframeAnimations.m_253004_(0.0000, 0.0000, 0.0000), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253004_(0.0000, 0.0000, 0.0000), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
