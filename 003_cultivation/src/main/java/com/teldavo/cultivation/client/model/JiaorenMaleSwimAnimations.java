/*
 * Builds one AnimationDefinition for a looping swim pose and publishes it through the SWIM
 * constant. createSwim makes a single builder and passes it to one helper per model part. Each
 * helper adds exactly one channel under that part's name, so the helpers share nothing but the
 * builder. Every channel runs from keyframe time 0.0 to 1.6, which matches the 1.6F given when the
 * builder is created, and ends on the same values it starts with. Most channels follow one
 * half-cycle rule: the pose at t + 0.8 is the pose at t reflected about a fixed centre on each
 * axis, and the per-part comments below work this through with numbers.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/// 男鲛人游泳动画定义。
public final class JiaorenMaleSwimAnimations {
    /**
     * Built once, when the class is initialised, by running createSwim. The field is static and
     * final, so every reader gets that same object. All keyframe data is literal, so building it
     * reads no external input. Nothing else in the class keeps a definition, so callers that need
     * the swim cycle should read this constant rather than try to rebuild it.
     */
    public static final AnimationDefinition SWIM = createSwim();

    /**
     * Private and empty, so nothing outside the class can create an instance. Together with the
     * final modifier, the class exists only to hold the static SWIM constant and the private
     * helpers that fill it.
     */
    private JiaorenMaleSwimAnimations() {
    }

    /**
     * Assembles the definition in three phases. First it creates the builder with the cycle time
     * and makes one extra call on it. Then each part helper appends its channel. Last, the final
     * builder call produces the result. No helper reads what another added, and each uses a
     * different key string, so adding a part means writing one more helper in the same shape and
     * calling it before the return.
     */
    private static AnimationDefinition createSwim() {
        // 1.6F equals the time of the last keyframe in every channel below. To stretch or shorten
        // the cycle, change this value, every helper's final keyframe time and the 0.8 half-cycle
        // partners together, or the last keyframes will no longer meet this length.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.6F);
        // Called with no arguments and its return value discarded, so whatever it does is kept
        // inside the builder. It runs once, before any channel is added.
        builder.m_232274_();

        // Trunk chain first, body then chest, neck and head, followed by the two hair parts. Each
        // call appends one independent channel to the shared builder.
        addSwimBodyRotation(builder);
        addSwimChestRotation(builder);
        addSwimNeckRotation(builder);
        addSwimHeadRotation(builder);
        // The two hair channels swing around different centres on their first value (-3 for
        // hair_1, 0 for hair_2) and peak at different times, so neither is a copy of the other.
        addSwimHair1Rotation(builder);
        addSwimHair2Rotation(builder);
        // Left side of the head and upper limb, from ear down to hand. The right side follows with
        // the same four parts in the same order.
        addSwimEarLRotation(builder);
        addSwimArmLRotation(builder);
        addSwimForearmLRotation(builder);
        addSwimHandLRotation(builder);
        // Right-side counterparts. ear_r and hand_r are the left channels with some values
        // negated, forearm_r repeats forearm_l number for number, and arm_r has timing of its own.
        addSwimEarRRotation(builder);
        addSwimArmRRotation(builder);
        addSwimForearmRRotation(builder);
        addSwimHandRRotation(builder);
        // Cloth parts: one mantle channel, then the left and right sash, each on its own centre
        // and timing.
        addSwimMantleLRotation(builder);
        addSwimSashLRotation(builder);
        addSwimSashRRotation(builder);
        // The four tail segments, from tail_1 to tail_4. Along this chain the swing of the first
        // value grows from about 5 to about 15, and each segment reaches its peak later than the
        // one before it.
        addSwimTail1Rotation(builder);
        addSwimTail2Rotation(builder);
        addSwimTail3Rotation(builder);
        addSwimTail4Rotation(builder);
        // Fins and flukes are added left, left, right, right. Each right channel keeps its left
        // partner's first value and negates the second and third at every keyframe.
        addSwimFinLRotation(builder);
        addSwimFlukeLRotation(builder);
        addSwimFinRRotation(builder);
        addSwimFlukeRRotation(builder);
        // The one channel built with a different target constant and a different keyframe factory
        // from the rest. It holds (0, 0, 0) at every keyframe.
        addSwimWeaponRootScale(builder);

        // Produces the finished definition from every channel added above, so any new channel must
        // be added before this return.
        return builder.m_232282_();
    }

    /**
     * Keeps the torso near 58 on the first value, with a swing of 1.5 each way: 56.5 at 0.4 and
     * 59.5 at 1.2. All three values obey the half-cycle rule. Worked at t = 0.1: the first value
     * 57.425976 becomes 116 minus that, 58.574024, at 0.9, while the second and third values just
     * change sign (-0.046955 to 0.046955, -0.308729 to 0.308729). The second value peaks at
     * 1.098997 in size at 0.5 and 1.3, and the third at 1.474294 at 0.6 and 1.4. Editing a
     * keyframe without its partner 0.8 later breaks the symmetry.
     */
    private static void addSwimBodyRotation(AnimationDefinition.Builder builder) {
        // Keyed "body", on the target constant that every channel except weapon_root uses.
        // Seventeen keyframes sit every 0.1 from 0.0 to 1.6, all with the same interpolation
        // constant. The 1.6 row copies the 0.0 row exactly, so the channel ends where it starts.
        builder.m_232279_("body", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(58.0F, 0.377188F, -0.846964F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(57.425976F, -0.046955F, -0.308729F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(56.93934F, -0.463949F, 0.276507F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(56.61418F, -0.810311F, 0.819647F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(56.5F, -1.03331F, 1.238003F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(56.61418F, -1.098997F, 1.467885F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(56.93934F, -0.997372F, 1.474294F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(57.425976F, -0.743907F, 1.256256F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(58.0F, -0.377188F, 0.846964F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(58.574024F, 0.046955F, 0.308729F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(59.06066F, 0.463949F, -0.276507F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(59.38582F, 0.810311F, -0.819647F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(59.5F, 1.03331F, -1.238003F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(59.38582F, 1.098997F, -1.467885F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(59.06066F, 0.997372F, -1.474294F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(58.574024F, 0.743907F, -1.256256F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(58.0F, 0.377188F, -0.846964F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Moves only the first value; the second and third stay 0.0 throughout. The half-cycle rule
     * here is a plain sign change: 0.537089 at 0.0 becomes -0.537089 at 0.8, and -1.707269 at 0.2
     * becomes 1.707269 at 1.0. The largest values, 2.996384 in size, fall at 0.433333 and
     * 1.233333. Those two off-grid keyframes exist for that reason: without them the largest
     * listed value would be 2.951531, at 0.4 and 1.2.
     */
    private static void addSwimChestRotation(AnimationDefinition.Builder builder) {
        // Keyed "chest". Nineteen keyframes: the seventeen on the 0.1 grid plus 0.433333 and
        // 1.233333. The two inserts are exactly 0.8 apart, so they keep the half-cycle rule, and
        // they fall between 0.4 and 0.5 and between 1.2 and 1.3, which keeps the times ascending.
        builder.m_232279_("chest", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.537089F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.633297F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.707269F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.521324F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.951531F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-2.996384F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.932394F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.466827F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.625707F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.537089F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.633297F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.707269F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(2.521324F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.951531F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.233333F, KeyframeAnimations.m_253186_(2.996384F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.932394F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.466827F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.625707F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.537089F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * All seventeen keyframes hold (-20, 0, 0), so this channel never changes over the cycle and
     * only sets a fixed offset. To change the neck angle, edit every entry together; otherwise the
     * channel starts to move between mismatched rows.
     */
    private static void addSwimNeckRotation(AnimationDefinition.Builder builder) {
        // Keyed "neck", on the same 0.1 grid and interpolation constant as the body channel, with
        // identical first and last rows like every other channel here.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Tilts around -31 on the first value: -31.209213 at 0.0 and -30.790787 at 0.8 sum to -62, so
     * each keyframe 0.8 later is reflected about -31. The first value's range runs from -29.61572
     * at 0.4 to -32.38428 at 1.2, which lines up with the body channel's low of 56.5 at 0.4 and
     * high of 59.5 at 1.2. The second value changes sign over each half cycle and peaks at
     * 0.649408 in size at 0.5 and 1.3. The third value is zero at every keyframe.
     */
    private static void addSwimHeadRotation(AnimationDefinition.Builder builder) {
        // Keyed "head". Seventeen keyframes on the 0.1 grid, with the 0.0 and 1.6 rows both
        // (-31.209213, -0.222884, 0.0).
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-31.209213F, -0.222884F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-30.663548F, 0.027746F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-30.169104F, 0.274151F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-29.801155F, 0.47882F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-29.61572F, 0.610592F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-29.64103F, 0.649408F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-29.87323F, 0.589356F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-30.276972F, 0.439581F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-30.790787F, 0.222884F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-31.336452F, -0.027746F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-31.830896F, -0.274151F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-32.198845F, -0.47882F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-32.38428F, -0.610592F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-32.35897F, -0.649408F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-32.12677F, -0.589356F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-31.723028F, -0.439581F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-31.209213F, -0.222884F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The first value is centred on -3: -1.944119 at 0.0 and -4.055881 at 0.8 sum to -6, and its
     * extremes are -4.837954 at 0.6 and -1.162046 at 1.4. The second value changes sign every 0.8
     * and peaks at 1.184891 in size at 0.5 and 1.3. The third value is 0.0 at 0.0 and 0.8 and
     * reaches 0.68 at 0.4 and -0.68 at 1.2, so it crosses zero at the start and at the midpoint of
     * the cycle.
     */
    private static void addSwimHair1Rotation(AnimationDefinition.Builder builder) {
        // Keyed "hair_1". Seventeen evenly spaced keyframes; the 0.0 and 1.6 rows both read
        // (-1.944119, 0.351669, 0.0).
        builder.m_232279_("hair_1", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.944119F, 0.351669F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.615118F, -0.110154F, 0.260225F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-3.344712F, -0.555207F, 0.480833F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-4.021827F, -0.915735F, 0.628238F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-4.543378F, -1.13685F, 0.68F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.829963F, -1.184891F, 0.628238F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-4.837954F, -1.052542F, 0.480833F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-4.566132F, -0.759954F, 0.260225F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-4.055881F, -0.351669F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-3.384882F, 0.110154F, -0.260225F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.655288F, 0.555207F, -0.480833F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.978173F, 0.915735F, -0.628238F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.456622F, 1.13685F, -0.68F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.170037F, 1.184891F, -0.628238F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.162046F, 1.052542F, -0.480833F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.433868F, 0.759954F, -0.260225F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.944119F, 0.351669F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * All three values simply change sign over half a cycle, so every axis is centred on zero:
     * (2.348331, 1.03658, -0.448263) at 0.0 becomes (-2.348331, -1.03658, 0.448263) at 0.8. The
     * axes peak at staggered times: the third at 0.5 (0.929623), the second at 0.6 (-1.444846) and
     * the first at 0.7 (-2.626968). Because of that offset, scaling one axis alone changes the
     * shape of the motion, not just its size.
     */
    private static void addSwimHair2Rotation(AnimationDefinition.Builder builder) {
        // Keyed "hair_2". Seventeen keyframes on the 0.1 grid, with the start row repeated at 1.6.
        builder.m_232279_("hair_2", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.348331F, 1.03658F, -0.448263F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.712182F, 0.572411F, -0.100134F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.815369F, 0.021099F, 0.263239F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.205577F, -0.533426F, 0.586537F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.195226F, -1.006741F, 0.82054F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.002912F, -1.326789F, 0.929623F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.505673F, -1.444846F, 0.897179F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.626968F, -1.342938F, 0.728148F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.348331F, -1.03658F, 0.448263F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.712182F, -0.572411F, 0.100134F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.815369F, -0.021099F, -0.263239F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.205577F, 0.533426F, -0.586537F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.195226F, 1.006741F, -0.82054F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.002912F, 1.326789F, -0.929623F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.505673F, 1.444846F, -0.897179F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.626968F, 1.342938F, -0.728148F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.348331F, 1.03658F, -0.448263F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The first value stays 0.0; the second and third swing around zero and change sign every 0.8.
     * The third reaches -1.19 at 0.4 and 1.19 at 1.2, and the second reaches -1.267667 at 0.5 and
     * 1.267667 at 1.3, so the second lags the third by about 0.1. The right ear uses these exact
     * numbers with the second and third negated, which is the same as this channel shifted by 0.8.
     */
    private static void addSwimEarLRotation(AnimationDefinition.Builder builder) {
        // Keyed "ear_l". Seventeen keyframes on the 0.1 grid, with the first value fixed at 0.0 in
        // every row.
        builder.m_232279_("ear_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.611268F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.136546F, -0.455393F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.358963F, -0.841457F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.799823F, -1.099417F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -1.118918F, -1.19F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -1.267667F, -1.099417F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -1.223426F, -0.841457F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -0.992929F, -0.455393F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -0.611268F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -0.136546F, 0.455393F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.358963F, 0.841457F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.799823F, 1.099417F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 1.118918F, 1.19F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 1.267667F, 1.099417F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 1.223426F, 0.841457F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.992929F, 0.455393F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.611268F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Each value is reflected about its own centre every 0.8: the first about 3, the second about
     * 3 and the third about -6. Worked at 0.0 and 0.8: 4.957345 + 1.042655 = 6, 2.347552 +
     * 3.652448 = 6, and -5.130069 + -6.869931 = -12. The first value runs from -1.492614 at 0.5 up
     * to 7.492614 at 1.3. As it falls, the second value rises (2.347552 to 4.497538) and the third
     * falls (-5.130069 to -7.996718).
     */
    private static void addSwimArmLRotation(AnimationDefinition.Builder builder) {
        // Keyed "arm_l". Twenty-five keyframes: the 0.1 grid plus 0.366667, 0.466667, 0.533333 and
        // 0.633333, and the same four times plus 0.8. They cluster around the turning points at
        // 0.5 and 1.3. Each inserted time has a partner 0.8 later, so the reflection rule holds
        // for them too.
        builder.m_232279_("arm_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.957345F, 2.347552F, -5.130069F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.257713F, 2.914096F, -5.885461F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.518847F, 3.493718F, -6.65829F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.005473F, 3.998176F, -7.330901F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-0.761862F, 4.253954F, -7.671939F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.052012F, 4.350671F, -7.800894F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-1.420541F, 4.473514F, -7.964685F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.492614F, 4.497538F, -7.996718F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-1.487818F, 4.495939F, -7.994586F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.249257F, 4.416419F, -7.888559F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-1.019575F, 4.339858F, -7.786478F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.358989F, 4.119663F, -7.492884F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.042655F, 3.652448F, -6.869931F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.742287F, 3.085904F, -6.114539F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(4.481153F, 2.506282F, -5.34171F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.994527F, 2.001824F, -4.669099F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.166667F, KeyframeAnimations.m_253186_(6.761862F, 1.746046F, -4.328061F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.052012F, 1.649329F, -4.199106F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(7.420541F, 1.526486F, -4.035315F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(7.492614F, 1.502462F, -4.003282F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.333333F, KeyframeAnimations.m_253186_(7.487818F, 1.504061F, -4.005414F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(7.249257F, 1.583581F, -4.111441F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(7.019575F, 1.660142F, -4.213522F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(6.358989F, 1.880337F, -4.507116F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(4.957345F, 2.347552F, -5.130069F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Bends on the first value only, centred on -12: -9.273445 at 0.0 and -14.726555 at 0.8 add to
     * -24. The extremes are -15.997494 at 0.6 and -8.002506 at 1.4, a swing of just under 4 each
     * way. The right forearm has identical numbers, so the two forearms move in step rather than
     * as mirrors, and a change meant for both must be copied there.
     */
    private static void addSwimForearmLRotation(AnimationDefinition.Builder builder) {
        // Keyed "forearm_l". Twenty-five keyframes, with inserts at 0.466667, 0.566667, 0.633333
        // and 0.733333 and their partners 0.8 later, grouped around the extremes at 0.6 and 1.4.
        builder.m_232279_("forearm_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-9.273445F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-10.601012F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-12.141563F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-13.660562F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-14.926755F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-15.532713F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-15.747377F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-15.981773F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-15.997494F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-15.944817F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-15.639029F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-15.39115F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-14.726555F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-13.398988F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-11.858437F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-10.339438F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-9.073245F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(-8.467287F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-8.252623F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(-8.018227F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-8.002506F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(-8.055183F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-8.360971F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(-8.60885F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-9.273445F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Varies only the first value, centred on 5: 7.524413 at 0.0 and 2.475587 at 0.8 sum to 10,
     * with extremes 2.003341 at 0.666667 and 7.996659 at 1.466667. The second value is 0.0 and the
     * third a fixed -2.0 at every keyframe, so one sideways offset holds while the first value
     * flexes. The right hand uses the same first values with the third flipped to 2.0.
     */
    private static void addSwimHandLRotation(AnimationDefinition.Builder builder) {
        // Keyed "hand_l". Nineteen keyframes: the 0.1 grid plus 0.666667 and 1.466667, the times
        // of the two extremes, exactly 0.8 apart.
        builder.m_232279_("hand_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(7.524413F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(6.711959F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.638875F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.468528F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.379093F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.536426F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.068816F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_(2.003341F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.047452F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.475587F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.288041F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(4.361125F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.531472F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(6.620907F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(7.463574F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(7.931184F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(7.996659F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(7.952548F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(7.524413F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The left ear with its second and third values negated at every time; at 0.0 this channel
     * holds (0, -0.611268, 0) where the left ear holds (0, 0.611268, 0). Because the left ear also
     * flips sign over half a cycle, these rows also equal its rows from 0.8 later. Changing one
     * ear without the other breaks both relations.
     */
    private static void addSwimEarRRotation(AnimationDefinition.Builder builder) {
        // Keyed "ear_r". Seventeen keyframes on the 0.1 grid; the first value is 0.0 throughout,
        // and the second and third reach 1.267667 and 1.19 in size.
        builder.m_232279_("ear_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -0.611268F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.136546F, 0.455393F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.358963F, 0.841457F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.799823F, 1.099417F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 1.118918F, 1.19F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 1.267667F, 1.099417F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 1.223426F, 0.841457F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.992929F, 0.455393F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.611268F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.136546F, -0.455393F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -0.358963F, -0.841457F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -0.799823F, -1.099417F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -1.118918F, -1.19F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -1.267667F, -1.099417F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -1.223426F, -0.841457F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -0.992929F, -0.455393F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -0.611268F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Reflected about 3, -3 and 6 on its three values, the left arm's centres with the last two
     * signs flipped. Worked at 0.0 and 0.8: 4.286785 + 1.713215 = 6, -2.571072 + -3.428928 = -6,
     * and 5.428096 + 6.571904 = 12. It is not an exact mirror of arm_l: its first value reaches
     * its low of -1.498211 at 0.466667, not at 0.5, and its start row differs. So the arms run
     * slightly out of phase, and each channel has to be edited on its own.
     */
    private static void addSwimArmRRotation(AnimationDefinition.Builder builder) {
        // Keyed "arm_r". Twenty-seven keyframes: the 0.1 grid plus five inserts at 0.266667,
        // 0.366667, 0.466667, 0.533333 and 0.633333, and their partners 0.8 later, which keeps the
        // times ascending.
        builder.m_232279_("arm_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.286785F, -2.571072F, 5.428096F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.538666F, -3.153778F, 6.205037F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.860781F, -3.713073F, 6.950764F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-0.090993F, -4.030331F, 7.373775F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.491427F, -4.163809F, 7.551745F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-1.107248F, -4.369083F, 7.825443F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.312097F, -4.437366F, 7.916488F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-1.498211F, -4.499404F, 7.999205F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.47629F, -4.492097F, 7.989462F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-1.377778F, -4.459259F, 7.945679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.959008F, -4.319669F, 7.759559F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-0.645914F, -4.215305F, 7.620406F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.160997F, -3.946334F, 7.261779F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.713215F, -3.428928F, 6.571904F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.461334F, -2.846222F, 5.794963F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(5.139219F, -2.286927F, 5.049236F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_(6.090993F, -1.969669F, 4.626225F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(6.491427F, -1.836191F, 4.448255F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.166667F, KeyframeAnimations.m_253186_(7.107248F, -1.630917F, 4.174557F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.312097F, -1.562634F, 4.083512F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(7.498211F, -1.500596F, 4.000795F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(7.47629F, -1.507903F, 4.010538F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.333333F, KeyframeAnimations.m_253186_(7.377778F, -1.540741F, 4.054321F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(6.959008F, -1.680331F, 4.240441F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(6.645914F, -1.784695F, 4.379594F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(5.839003F, -2.053666F, 4.738221F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(4.286785F, -2.571072F, 5.428096F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The same numbers as the left forearm, row for row: centred on -12, with extremes -15.997494
     * at 0.6 and -8.002506 at 1.4. Unlike the ears, hands, fins and flukes, no value is negated
     * for this side, so both forearms bend together at every moment of the cycle.
     */
    private static void addSwimForearmRRotation(AnimationDefinition.Builder builder) {
        // Keyed "forearm_r". The twenty-five keyframe times match forearm_l's exactly, inserts
        // included.
        builder.m_232279_("forearm_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-9.273445F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-10.601012F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-12.141563F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-13.660562F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-14.926755F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-15.532713F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-15.747377F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-15.981773F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-15.997494F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-15.944817F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-15.639029F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-15.39115F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-14.726555F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-13.398988F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-11.858437F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-10.339438F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-9.073245F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(-8.467287F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-8.252623F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(-8.018227F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-8.002506F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(-8.055183F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-8.360971F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(-8.60885F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-9.273445F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Same first values as the left hand, centred on 5, with extremes 2.003341 at 0.666667 and
     * 7.996659 at 1.466667. The third value is a constant 2.0 against the left hand's -2.0, so the
     * two hands hold opposite fixed offsets while flexing in step.
     */
    private static void addSwimHandRRotation(AnimationDefinition.Builder builder) {
        // Keyed "hand_r". Nineteen keyframes at the same times as hand_l, including the two
        // inserts at 0.666667 and 1.466667.
        builder.m_232279_("hand_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(7.524413F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(6.711959F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.638875F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.468528F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.379093F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.536426F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.068816F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_(2.003341F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.047452F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.475587F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.288041F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(4.361125F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.531472F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(6.620907F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(7.463574F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(7.931184F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(7.996659F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(7.952548F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(7.524413F, 0.0F, 2.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The first value is centred on -1.2: 0.022535 at 0.0 and -2.422535 at 0.8 sum to -2.4, with
     * extremes -3.735334 at 0.5 and 1.335334 at 1.3. The second and third values change sign every
     * 0.8 and peak at about 1.44 and 1.87 in size, at 0.6 and 0.5. Every axis turns within 0.1 of
     * the others, so the three values move almost together.
     */
    private static void addSwimMantleLRotation(AnimationDefinition.Builder builder) {
        // Keyed "mantle_l". Seventeen keyframes on the 0.1 grid. The first value at the start,
        // 0.022535, is near but not at the centre of its swing, so the cycle does not begin at
        // rest on that axis.
        builder.m_232279_("mantle_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.022535F, 0.930895F, 0.728212F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.926907F, 0.437094F, 0.013653F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.917926F, -0.12325F, -0.702986F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.799647F, -0.664831F, -1.312601F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.437836F, -1.105197F, -1.722384F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.735334F, -1.377307F, -1.86995F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.646852F, -1.439734F, -1.732833F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-3.185858F, -1.282975F, -1.331908F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.422535F, -0.930895F, -0.728212F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.473093F, -0.437094F, -0.013653F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.482074F, 0.12325F, 0.702986F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.399647F, 0.664831F, 1.312601F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.037836F, 1.105197F, 1.722384F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.335334F, 1.377307F, 1.86995F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.246852F, 1.439734F, 1.732833F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.785858F, 1.282975F, 1.331908F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.022535F, 0.930895F, 0.728212F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The first value is reflected about -1.8: 0.517572 and -4.117572 at 0.0 and 0.8 sum to -3.6,
     * with extremes -5.19787 at 0.6 and 1.59787 at 1.4. The second and third values flip sign
     * every 0.8. The third is 0.0 at 0.0 and 0.8 and reaches -1.36 at 0.4 and 1.36 at 1.2; the
     * second peaks at 2.12345 in size at 0.466667 and 1.266667.
     */
    private static void addSwimSashLRotation(AnimationDefinition.Builder builder) {
        // Keyed "sash_l". Twenty-three keyframes: the 0.1 grid plus 0.466667, 0.566667 and
        // 0.633333, with partners 0.8 later, grouped around the first value's extreme at 0.6.
        builder.m_232279_("sash_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.517572F, 0.62798F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.610861F, -0.196704F, -0.520449F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.920329F, -0.991441F, -0.961665F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.211478F, -1.635241F, -1.256476F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-4.287742F, -2.03009F, -1.36F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-4.802806F, -2.12345F, -1.313659F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.98527F, -2.115876F, -1.256476F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-5.184507F, -1.992869F, -1.078961F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-5.19787F, -1.87954F, -0.961665F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-5.153095F, -1.734051F, -0.827916F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-4.893175F, -1.35706F, -0.520449F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-4.117572F, -0.62798F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.989139F, 0.196704F, 0.520449F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.679671F, 0.991441F, 0.961665F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.388522F, 1.635241F, 1.256476F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.687742F, 2.03009F, 1.36F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(1.202806F, 2.12345F, 1.313659F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.38527F, 2.115876F, 1.256476F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(1.584507F, 1.992869F, 1.078961F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.59787F, 1.87954F, 0.961665F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(1.553095F, 1.734051F, 0.827916F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.293175F, 1.35706F, 0.520449F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.517572F, 0.62798F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Shares the left sash's centre of -1.8 on the first value (0.965613 + -4.565613 = -3.6) but
     * starts further along its swing, reaching -5.198069 at 0.633333 rather than 0.6. The second
     * and third values flip sign every 0.8; the second peaks at 2.112779 at 0.5 and the third at
     * about 1.33 near 0.4 to 0.5. The magnitudes and timing differ from sash_l, so neither sash is
     * a negated copy of the other.
     */
    private static void addSwimSashRRotation(AnimationDefinition.Builder builder) {
        // Keyed "sash_r". Twenty-three keyframes with inserts at 0.566667, 0.633333 and 0.733333
        // plus their partners 0.8 later, so the extra times differ from the left sash's.
        builder.m_232279_("sash_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.965613F, -1.018779F, -0.27019F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.001749F, -0.227577F, 0.260452F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.242877F, 0.598272F, 0.751443F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.568823F, 1.333039F, 1.128033F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.777723F, 1.864863F, 1.332891F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.685532F, 2.112779F, 1.334828F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-5.052631F, 2.099689F, 1.221935F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-5.154044F, 2.039043F, 1.133549F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-5.198069F, 1.943509F, 1.025769F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-5.111935F, 1.654881F, 0.759698F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-4.983249F, 1.466727F, 0.605961F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-4.565613F, 1.018779F, 0.27019F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-3.598251F, 0.227577F, -0.260452F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.357123F, -0.598272F, -0.751443F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.031177F, -1.333039F, -1.128033F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.177723F, -1.864863F, -1.332891F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.085532F, -2.112779F, -1.334828F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(1.452631F, -2.099689F, -1.221935F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.554044F, -2.039043F, -1.133549F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(1.598069F, -1.943509F, -1.025769F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.511935F, -1.654881F, -0.759698F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(1.383249F, -1.466727F, -0.605961F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.965613F, -1.018779F, -0.27019F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Every value changes sign over half a cycle, so all three swing around zero: (2.905176,
     * 1.402306, -0.755346) at 0.0 becomes its negation at 0.8. The first value peaks at 4.997025
     * in size at 0.566667 and 1.366667, the smallest swing of the four tail segments. tail_2,
     * tail_3 and tail_4 reach about 10, 13 and 15, and each hits its positive peak later than this
     * one.
     */
    private static void addSwimTail1Rotation(AnimationDefinition.Builder builder) {
        // Keyed "tail_1". Twenty-seven keyframes: the 0.1 grid plus 0.366667, 0.466667, 0.566667,
        // 0.633333 and 0.733333, and their partners 0.8 later.
        builder.m_232279_("tail_1", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.905176F, 1.402306F, -0.755346F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.126743F, 0.927799F, -0.292953F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.823225F, 0.312044F, 0.214039F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.647866F, -0.351218F, 0.688445F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-3.655377F, -0.76975F, 0.950398F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-4.069392F, -0.961009F, 1.058042F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-4.682646F, -1.291207F, 1.217488F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.871391F, -1.424496F, 1.266562F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-4.997025F, -1.616089F, 1.299226F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-4.931764F, -1.671116F, 1.282259F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-4.78212F, -1.697549F, 1.243351F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-4.241321F, -1.663324F, 1.102744F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-3.859421F, -1.603251F, 1.003449F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.905176F, -1.402306F, 0.755346F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.126743F, -0.927799F, 0.292953F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.823225F, -0.312044F, -0.214039F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(2.647866F, 0.351218F, -0.688445F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.166667F, KeyframeAnimations.m_253186_(3.655377F, 0.76975F, -0.950398F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.069392F, 0.961009F, -1.058042F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(4.682646F, 1.291207F, -1.217488F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(4.871391F, 1.424496F, -1.266562F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(4.997025F, 1.616089F, -1.299226F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(4.931764F, 1.671116F, -1.282259F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(4.78212F, 1.697549F, -1.243351F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(4.241321F, 1.663324F, -1.102744F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(3.859421F, 1.603251F, -1.003449F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.905176F, 1.402306F, -0.755346F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Sign-flip symmetry again on all three values. The first value peaks at 9.980846 in size at
     * 0.7 and 1.5, about twice tail_1's swing. Its positive peak at 1.5 comes 0.133333 after
     * tail_1's at 1.366667, which is how each segment trails the one before it. The second value
     * is at its largest, 1.699687 in size, exactly at 0.0 and 0.8.
     */
    private static void addSwimTail2Rotation(AnimationDefinition.Builder builder) {
        // Keyed "tail_2". Keyframes fall every 0.033333 through 0.0 to 0.133333, 0.466667 to
        // 0.933333 and 1.266667 to 1.6, and every 0.1 in between, for thirty-seven in total.
        // Sampling is densest where the first value turns round and sparsest around its zero
        // crossings.
        builder.m_232279_("tail_2", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(9.45784F, 1.699687F, -1.229519F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(8.952983F, 1.689406F, -1.163888F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(8.294937F, 1.65022F, -1.078342F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(7.494963F, 1.582798F, -0.974345F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333F, KeyframeAnimations.m_253186_(6.566748F, 1.488294F, -0.853677F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.391046F, 1.224943F, -0.570836F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.618632F, 0.680601F, -0.080422F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.247963F, 0.032644F, 0.422235F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-5.58516F, -0.408379F, 0.726071F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-6.620085F, -0.620283F, 0.860611F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-7.541738F, -0.821573F, 0.980426F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-8.33435F, -1.008805F, 1.083466F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-8.984359F, -1.178777F, 1.167967F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-9.480643F, -1.328579F, 1.232484F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-9.814711F, -1.45565F, 1.275912F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-9.980846F, -1.557813F, 1.29751F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-9.976207F, -1.633322F, 1.296907F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-9.800871F, -1.680885F, 1.274113F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-9.45784F, -1.699687F, 1.229519F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-8.952983F, -1.689406F, 1.163888F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_(-8.294937F, -1.65022F, 1.078342F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-7.494963F, -1.582798F, 0.974345F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_(-6.566748F, -1.488294F, 0.853677F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-4.391046F, -1.224943F, 0.570836F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.618632F, -0.680601F, 0.080422F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(3.247963F, -0.032644F, -0.422235F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(5.58516F, 0.408379F, -0.726071F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(6.620085F, 0.620283F, -0.860611F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.333333F, KeyframeAnimations.m_253186_(7.541738F, 0.821573F, -0.980426F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(8.33435F, 1.008805F, -1.083466F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(8.984359F, 1.178777F, -1.167967F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(9.480643F, 1.328579F, -1.232484F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(9.814711F, 1.45565F, -1.275912F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(9.980846F, 1.557813F, -1.29751F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(9.976207F, 1.633322F, -1.296907F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667F, KeyframeAnimations.m_253186_(9.800871F, 1.680885F, -1.274113F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(9.45784F, 1.699687F, -1.229519F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Every value changes sign every 0.8, and at every keyframe the third value is exactly minus
     * one tenth of the first: 12.460127 pairs with -1.246013, and -4.643921 with 0.464392. The
     * first value peaks at 12.995119 in size at 0.066667 and 0.866667. Counted past 1.6, the
     * positive peak falls at 1.666667, another 0.166667 after tail_2's, continuing the lag down
     * the tail.
     */
    private static void addSwimTail3Rotation(AnimationDefinition.Builder builder) {
        // Keyed "tail_3". Keyframes come every 0.033333 across most of the cycle and thin out only
        // around the zero crossings at 0.333333 to 0.566667 and 1.133333 to 1.366667, for
        // forty-one in all.
        builder.m_232279_("tail_3", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(12.460127F, 1.364371F, -1.246013F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(12.837449F, 1.485071F, -1.283745F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(12.995119F, 1.580361F, -1.299512F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(12.930439F, 1.648611F, -1.293044F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333F, KeyframeAnimations.m_253186_(12.644515F, 1.688653F, -1.264452F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667F, KeyframeAnimations.m_253186_(12.14224F, 1.699801F, -1.214224F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(11.432209F, 1.681865F, -1.143221F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_(10.526569F, 1.635153F, -1.052657F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667F, KeyframeAnimations.m_253186_(9.440816F, 1.560462F, -0.944082F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(8.193528F, 1.459071F, -0.819353F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.333333F, KeyframeAnimations.m_253186_(6.806047F, 1.332715F, -0.680605F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.707458F, 1.014146F, -0.370746F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.34304F, 0.414827F, 0.134304F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-4.643921F, -0.026F, 0.464392F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-6.189072F, -0.247646F, 0.618907F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-7.628326F, -0.465055F, 0.762833F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-8.937057F, -0.674507F, 0.893706F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-10.092873F, -0.872417F, 1.009287F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-11.075997F, -1.055401F, 1.1076F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-11.869608F, -1.220326F, 1.186961F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-12.460127F, -1.364371F, 1.246013F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-12.837449F, -1.485071F, 1.283745F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_(-12.995119F, -1.580361F, 1.299512F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-12.930439F, -1.648611F, 1.293044F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_(-12.644515F, -1.688653F, 1.264452F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667F, KeyframeAnimations.m_253186_(-12.14224F, -1.699801F, 1.214224F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-11.432209F, -1.681865F, 1.143221F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333F, KeyframeAnimations.m_253186_(-10.526569F, -1.635153F, 1.052657F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_(-9.440816F, -1.560462F, 0.944082F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-8.193528F, -1.459071F, 0.819353F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.133333F, KeyframeAnimations.m_253186_(-6.806047F, -1.332715F, 0.680605F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-3.707458F, -1.014146F, 0.370746F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.34304F, -0.414827F, -0.134304F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(4.643921F, 0.026F, -0.464392F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(6.189072F, 0.247646F, -0.618907F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(7.628326F, 0.465055F, -0.762833F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(8.937057F, 0.674507F, -0.893706F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(10.092873F, 0.872417F, -1.009287F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(11.075997F, 1.055401F, -1.1076F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667F, KeyframeAnimations.m_253186_(11.869608F, 1.220326F, -1.186961F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(12.460127F, 1.364371F, -1.246013F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The widest tail swing: the first value peaks at 14.999623 in size at 0.233333 and 1.033333,
     * and all three values flip sign every 0.8. Counted past the end of the cycle, its positive
     * peak falls at 1.833333, 0.166667 after tail_3's. That completes a chain in which each
     * segment swings further and peaks later than the one above it, with the second and third
     * values staying near 1.7 and 1.3 in size throughout.
     */
    private static void addSwimTail4Rotation(AnimationDefinition.Builder builder) {
        // Keyed "tail_4". Dense 0.033333 spacing except near the zero crossings from 0.533333 to
        // 0.766667 and from 1.333333 to 1.566667, for forty-one keyframes in total. The times stay
        // ascending, and the 1.6 row equals the 0.0 row.
        builder.m_232279_("tail_4", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(9.215614F, 0.521177F, -0.798687F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(10.681579F, 0.727928F, -0.925737F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(11.96478F, 0.922224F, -1.036948F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(13.04326F, 1.10074F, -1.130416F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333F, KeyframeAnimations.m_253186_(13.898566F, 1.260422F, -1.204542F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667F, KeyframeAnimations.m_253186_(14.516064F, 1.398539F, -1.258059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(14.885188F, 1.512725F, -1.29005F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_(14.999623F, 1.601029F, -1.299967F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667F, KeyframeAnimations.m_253186_(14.857409F, 1.661938F, -1.287642F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(14.460981F, 1.694412F, -1.253285F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.333333F, KeyframeAnimations.m_253186_(13.817122F, 1.697893F, -1.197484F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253186_(12.936848F, 1.672323F, -1.121194F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(11.835221F, 1.618139F, -1.025719F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.433333F, KeyframeAnimations.m_253186_(10.53109F, 1.536268F, -0.912694F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(9.046769F, 1.428112F, -0.784053F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(7.407656F, 1.29552F, -0.641997F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(5.641795F, 1.140761F, -0.488956F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.852342F, 0.775669F, -0.160536F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-3.984974F, 0.13773F, 0.345364F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-7.591967F, -0.305509F, 0.65797F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-9.215614F, -0.521177F, 0.798687F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-10.681579F, -0.727928F, 0.925737F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_(-11.96478F, -0.922224F, 1.036948F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-13.04326F, -1.10074F, 1.130416F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_(-13.898566F, -1.260422F, 1.204542F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667F, KeyframeAnimations.m_253186_(-14.516064F, -1.398539F, 1.258059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-14.885188F, -1.512725F, 1.29005F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333F, KeyframeAnimations.m_253186_(-14.999623F, -1.601029F, 1.299967F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_(-14.857409F, -1.661938F, 1.287642F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-14.460981F, -1.694412F, 1.253285F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.133333F, KeyframeAnimations.m_253186_(-13.817122F, -1.697893F, 1.197484F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.166667F, KeyframeAnimations.m_253186_(-12.936848F, -1.672323F, 1.121194F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-11.835221F, -1.618139F, 1.025719F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.233333F, KeyframeAnimations.m_253186_(-10.53109F, -1.536268F, 0.912694F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(-9.046769F, -1.428112F, 0.784053F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-7.407656F, -1.29552F, 0.641997F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.333333F, KeyframeAnimations.m_253186_(-5.641795F, -1.140761F, 0.488956F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.852342F, -0.775669F, 0.160536F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(3.984974F, -0.13773F, -0.345364F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667F, KeyframeAnimations.m_253186_(7.591967F, 0.305509F, -0.65797F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(9.215614F, 0.521177F, -0.798687F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The first and second values change sign every 0.8, while the third is reflected about -3:
     * -0.650019 at 0.0 and -5.349981 at 0.8 sum to -6, with extremes -5.980321 at 0.6 and
     * -0.019679 at 1.4. The first value peaks at 3.994425 in size at 0.666667 and 1.466667. The
     * right fin keeps these first values and negates the second and third, so its third value
     * centres on +3.
     */
    private static void addSwimFinLRotation(AnimationDefinition.Builder builder) {
        // Keyed "fin_l". Twenty-five keyframes: the 0.1 grid plus 0.033333, 0.566667, 0.666667 and
        // 0.733333, with partners 0.8 later.
        builder.m_232279_("fin_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.564829F, -2.524413F, -0.650019F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(3.297507F, -2.291245F, -0.913533F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.599138F, -1.711959F, -1.54254F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.237751F, -0.638875F, -2.656947F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.312072F, 0.531472F, -3.823579F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.814384F, 1.620907F, -4.86483F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.040474F, 2.463574F, -5.622177F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-3.609579F, 2.822717F, -5.910047F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.803679F, 2.931184F, -5.980321F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-3.994425F, 2.996659F, -5.967558F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-3.987808F, 2.952548F, -5.884739F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-3.912958F, 2.857917F, -5.752561F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.564829F, 2.524413F, -5.349981F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-3.297507F, 2.291245F, -5.086467F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.599138F, 1.711959F, -4.45746F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.237751F, 0.638875F, -3.343053F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.312072F, -0.531472F, -2.176421F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.814384F, -1.620907F, -1.13517F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.040474F, -2.463574F, -0.377823F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(3.609579F, -2.822717F, -0.089953F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.803679F, -2.931184F, -0.019679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(3.994425F, -2.996659F, -0.032442F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(3.987808F, -2.952548F, -0.115261F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(3.912958F, -2.857917F, -0.247439F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(3.564829F, -2.524413F, -0.650019F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The first and second values flip sign every 0.8; the third is reflected about -2. Worked at
     * 0.0 and 0.8: -0.29048 and -3.70952 sum to -4, and the third's extremes are 1.99522 at 0.3
     * and -5.99522 at 1.1. The first value peaks at 7.989555 in size at those same two times, so
     * the first and third turn round together. The second peaks slightly earlier, at 1.199806 in
     * size at 0.266667.
     */
    private static void addSwimFlukeLRotation(AnimationDefinition.Builder builder) {
        // Keyed "fluke_l". Dense 0.033333 spacing from 0.066667 to 0.533333 and from 0.866667 to
        // 1.333333, coarser near the zero crossings, for thirty-seven keyframes in all; no
        // keyframe sits at 0.033333.
        builder.m_232279_("fluke_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-2.679905F, -0.618602F, -0.29048F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-4.53951F, -0.863658F, 0.587233F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-5.360493F, -0.965014F, 0.963284F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-6.089755F, -1.049858F, 1.288632F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-6.714821F, -1.116739F, 1.55771F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-7.224994F, -1.164512F, 1.765915F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-7.611545F, -1.192359F, 1.909684F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-7.86786F, -1.199806F, 1.986558F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-7.989555F, -1.186723F, 1.99522F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-7.974546F, -1.153335F, 1.935523F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-7.82309F, -1.100213F, 1.808488F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-7.537779F, -1.028267F, 1.616289F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-7.123494F, -0.938726F, 1.362214F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-6.587325F, -0.833123F, 1.05061F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-5.938444F, -0.713266F, 0.68681F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-5.187955F, -0.581204F, 0.277038F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.435035F, -0.289677F, -0.651711F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.408673F, 0.178013F, -2.195496F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.679905F, 0.618602F, -3.70952F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_(4.53951F, 0.863658F, -4.587233F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.360493F, 0.965014F, -4.963284F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_(6.089755F, 1.049858F, -5.288632F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667F, KeyframeAnimations.m_253186_(6.714821F, 1.116739F, -5.55771F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(7.224994F, 1.164512F, -5.765915F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333F, KeyframeAnimations.m_253186_(7.611545F, 1.192359F, -5.909684F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_(7.86786F, 1.199806F, -5.986558F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(7.989555F, 1.186723F, -5.99522F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.133333F, KeyframeAnimations.m_253186_(7.974546F, 1.153335F, -5.935523F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.166667F, KeyframeAnimations.m_253186_(7.82309F, 1.100213F, -5.808488F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.537779F, 1.028267F, -5.616289F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.233333F, KeyframeAnimations.m_253186_(7.123494F, 0.938726F, -5.362214F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(6.587325F, 0.833123F, -5.05061F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(5.938444F, 0.713266F, -4.68681F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.333333F, KeyframeAnimations.m_253186_(5.187955F, 0.581204F, -4.277038F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.435035F, 0.289677F, -3.348289F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.408673F, -0.178013F, -1.804504F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.679905F, -0.618602F, -0.29048F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The left fin with its first value kept and its second and third negated at every time:
     * (3.564829, 2.524413, 0.650019) here against (3.564829, -2.524413, -0.650019) for fin_l at
     * 0.0. So its third value centres on +3, running from 0.019679 at 1.4 to 5.980321 at 0.6.
     */
    private static void addSwimFinRRotation(AnimationDefinition.Builder builder) {
        // Keyed "fin_r". The twenty-five keyframe times are those of fin_l, so the pair stays
        // aligned row for row.
        builder.m_232279_("fin_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.564829F, 2.524413F, 0.650019F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(3.297507F, 2.291245F, 0.913533F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.599138F, 1.711959F, 1.54254F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.237751F, 0.638875F, 2.656947F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.312072F, -0.531472F, 3.823579F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.814384F, -1.620907F, 4.86483F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.040474F, -2.463574F, 5.622177F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-3.609579F, -2.822717F, 5.910047F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.803679F, -2.931184F, 5.980321F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-3.994425F, -2.996659F, 5.967558F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-3.987808F, -2.952548F, 5.884739F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-3.912958F, -2.857917F, 5.752561F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.564829F, -2.524413F, 5.349981F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-3.297507F, -2.291245F, 5.086467F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.599138F, -1.711959F, 4.45746F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.237751F, -0.638875F, 3.343053F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.312072F, 0.531472F, 2.176421F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.814384F, 1.620907F, 1.13517F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.040474F, 2.463574F, 0.377823F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(3.609579F, 2.822717F, 0.089953F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.803679F, 2.931184F, 0.019679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(3.994425F, 2.996659F, 0.032442F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(3.987808F, 2.952548F, 0.115261F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(3.912958F, 2.857917F, 0.247439F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(3.564829F, 2.524413F, 0.650019F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The left fluke with its second and third values negated, so the third now centres on +2:
     * 0.29048 at 0.0 and 3.70952 at 0.8 sum to 4, with extremes -1.99522 at 0.3 and 5.99522 at
     * 1.1. Fins and flukes use the same rule, first value kept and the other two negated, so an
     * edit to a left channel needs the matching negated edit on the right.
     */
    private static void addSwimFlukeRRotation(AnimationDefinition.Builder builder) {
        // Keyed "fluke_r". Thirty-seven keyframes at exactly the times fluke_l uses.
        builder.m_232279_("fluke_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-2.679905F, 0.618602F, 0.29048F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-4.53951F, 0.863658F, -0.587233F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-5.360493F, 0.965014F, -0.963284F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-6.089755F, 1.049858F, -1.288632F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-6.714821F, 1.116739F, -1.55771F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-7.224994F, 1.164512F, -1.765915F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-7.611545F, 1.192359F, -1.909684F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-7.86786F, 1.199806F, -1.986558F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-7.989555F, 1.186723F, -1.99522F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-7.974546F, 1.153335F, -1.935523F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-7.82309F, 1.100213F, -1.808488F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-7.537779F, 1.028267F, -1.616289F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-7.123494F, 0.938726F, -1.362214F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-6.587325F, 0.833123F, -1.05061F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-5.938444F, 0.713266F, -0.68681F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-5.187955F, 0.581204F, -0.277038F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.435035F, 0.289677F, 0.651711F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.408673F, -0.178013F, 2.195496F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.679905F, -0.618602F, 3.70952F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_(4.53951F, -0.863658F, 4.587233F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.360493F, -0.965014F, 4.963284F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_(6.089755F, -1.049858F, 5.288632F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667F, KeyframeAnimations.m_253186_(6.714821F, -1.116739F, 5.55771F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(7.224994F, -1.164512F, 5.765915F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333F, KeyframeAnimations.m_253186_(7.611545F, -1.192359F, 5.909684F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_(7.86786F, -1.199806F, 5.986558F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(7.989555F, -1.186723F, 5.99522F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.133333F, KeyframeAnimations.m_253186_(7.974546F, -1.153335F, 5.935523F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.166667F, KeyframeAnimations.m_253186_(7.82309F, -1.100213F, 5.808488F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.537779F, -1.028267F, 5.616289F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.233333F, KeyframeAnimations.m_253186_(7.123494F, -0.938726F, 5.362214F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.266667F, KeyframeAnimations.m_253186_(6.587325F, -0.833123F, 5.05061F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(5.938444F, -0.713266F, 4.68681F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.333333F, KeyframeAnimations.m_253186_(5.187955F, -0.581204F, 4.277038F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.435035F, -0.289677F, 3.348289F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.408673F, 0.178013F, 1.804504F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.679905F, 0.618602F, 0.29048F),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Differs from every other helper in three ways: a different target constant, a keyframe
     * factory that takes doubles, and values that never change. All seventeen keyframes hold (0.0,
     * 0.0, 0.0), so this channel holds one fixed vector over the whole cycle rather than a motion.
     */
    private static void addSwimWeaponRootScale(AnimationDefinition.Builder builder) {
        // Keyed "weapon_root". Its times follow the 0.1 grid, so it spans the same 0.0 to 1.6 as
        // the other channels. The double literals go to m_253004_, not the float-taking m_253186_
        // used everywhere else, so copying rows between this channel and the others means changing
        // the factory call as well as the numbers.
        builder.m_232279_("weapon_root", new AnimationChannel(
                AnimationChannel.Targets.f_232252_,
                new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D),
                        AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
