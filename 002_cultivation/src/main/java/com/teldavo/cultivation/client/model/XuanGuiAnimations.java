package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Animation definitions for the idle, walk, sprint, charge impact, bite, slam, swim, rest,
// retract, emerge, hurt, death and spirit shell states.
public final class XuanGuiAnimations {
    /**
     * Each constant is built once, in declaration order, when the class initializes. Every create
     * method starts a new builder, so no constant shares state with another.
     */
    public static final AnimationDefinition IDLE = createIdle();
    public static final AnimationDefinition WALK = createWalk();
    public static final AnimationDefinition SPRINT = createSprint();
    public static final AnimationDefinition CHARGE_IMPACT = createChargeImpact();
    public static final AnimationDefinition BITE = createBite();
    public static final AnimationDefinition SLAM = createSlam();
    public static final AnimationDefinition SWIM = createSwim();
    public static final AnimationDefinition REST = createRest();
    public static final AnimationDefinition RETRACT = createRetract();
    public static final AnimationDefinition EMERGE = createEmerge();
    public static final AnimationDefinition HURT = createHurt();
    public static final AnimationDefinition DEATH = createDeath();
    public static final AnimationDefinition SPIRIT_SHELL = createSpiritShell();

    /**
     * This class only holds constants, and the private constructor keeps it from being
     * instantiated.
     */
    private XuanGuiAnimations() {}

    /**
     * The 5.0f passed here matches the last keyframe time of every idle channel below. Each
     * channel therefore ends exactly when the cycle does, so keep them equal when retiming.
     */
    private static AnimationDefinition createIdle() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(5.0f);
        // Only idle, walk, sprint, swim, rest and spirit shell make this call. Charge impact,
        // bite, slam, retract, emerge, hurt and death leave it out, so follow that split when
        // adding a state.
        b.m_232274_();
        // Helper order only decides the order channels are handed to the builder. Two helpers name
        // the same "body" part with different targets, so they add separate channels rather than
        // one overwriting the other.
        addIdleBodyRotation(b);
        addIdleBodyPosition(b);
        addIdleShellScale(b);
        addIdleNeckRotation(b);
        addIdleHeadRotation(b);
        addIdleTail1Rotation(b);
        addIdleWhiskerLRotation(b);
        addIdleWhiskerRRotation(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createWalk() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(2.4f);
        b.m_232274_();
        addWalkLegFLRotation(b);
        addWalkFootFLRotation(b);
        addWalkFootFLPosition(b);
        addWalkLegFRRotation(b);
        addWalkFootFRRotation(b);
        addWalkFootFRPosition(b);
        addWalkLegBLRotation(b);
        addWalkFootBLRotation(b);
        addWalkFootBLPosition(b);
        addWalkLegBRRotation(b);
        addWalkFootBRRotation(b);
        addWalkFootBRPosition(b);
        addWalkBodyRotation(b);
        addWalkBodyPosition(b);
        addWalkNeckRotation(b);
        addWalkHeadRotation(b);
        addWalkTail1Rotation(b);
        addWalkWhiskerLRotation(b);
        addWalkWhiskerRRotation(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createSprint() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(0.9f);
        b.m_232274_();
        addSprintLegFLRotation(b);
        addSprintFootFLRotation(b);
        addSprintFootFLPosition(b);
        addSprintLegFRRotation(b);
        addSprintFootFRRotation(b);
        addSprintFootFRPosition(b);
        addSprintLegBLRotation(b);
        addSprintFootBLRotation(b);
        addSprintFootBLPosition(b);
        addSprintLegBRRotation(b);
        addSprintFootBRRotation(b);
        addSprintFootBRPosition(b);
        addSprintBodyRotation(b);
        addSprintBodyPosition(b);
        addSprintNeckRotation(b);
        addSprintNeckPosition(b);
        addSprintHeadRotation(b);
        addSprintTail1Rotation(b);
        addSprintTail2Rotation(b);
        addSprintWhiskerLRotation(b);
        addSprintWhiskerRRotation(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createChargeImpact() {
        // Unlike the states above, this builder skips the extra call made in createIdle.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(1.1f);
        addChargeImpactBodyRotation(b);
        addChargeImpactBodyPosition(b);
        addChargeImpactNeckRotation(b);
        addChargeImpactNeckPosition(b);
        addChargeImpactHeadRotation(b);
        addChargeImpactLegFLRotation(b);
        addChargeImpactLegFRRotation(b);
        addChargeImpactLegBLRotation(b);
        addChargeImpactLegBRRotation(b);
        addChargeImpactTail1Rotation(b);
        addChargeImpactWhiskerLRotation(b);
        addChargeImpactWhiskerRRotation(b);
        addChargeImpactFootBLPosition(b);
        addChargeImpactFootBRPosition(b);
        addChargeImpactFootFLPosition(b);
        addChargeImpactFootFRPosition(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createBite() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(0.65f);
        addBiteNeckRotation(b);
        addBiteNeckPosition(b);
        addBiteHeadRotation(b);
        addBiteBodyRotation(b);
        addBiteWhiskerLRotation(b);
        addBiteWhiskerRRotation(b);
        addBiteFootBLPosition(b);
        addBiteFootBRPosition(b);
        addBiteFootFLPosition(b);
        addBiteFootFRPosition(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createSlam() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(1.5f);
        addSlamBodyRotation(b);
        addSlamBodyPosition(b);
        addSlamLegFLRotation(b);
        addSlamLegFLPosition(b);
        addSlamLegFRRotation(b);
        addSlamLegFRPosition(b);
        addSlamLegBLRotation(b);
        addSlamLegBLPosition(b);
        addSlamLegBRRotation(b);
        addSlamLegBRPosition(b);
        addSlamNeckRotation(b);
        addSlamHeadRotation(b);
        addSlamTail1Rotation(b);
        addSlamShellScale(b);
        addSlamWhiskerLRotation(b);
        addSlamWhiskerRRotation(b);
        addSlamFootBLPosition(b);
        addSlamFootBRPosition(b);
        addSlamFootFLPosition(b);
        addSlamFootFRPosition(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createSwim() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(1.6f);
        b.m_232274_();
        addSwimLegFLRotation(b);
        addSwimFootFLRotation(b);
        addSwimLegFRRotation(b);
        addSwimFootFRRotation(b);
        addSwimLegBLRotation(b);
        addSwimFootBLRotation(b);
        addSwimLegBRRotation(b);
        addSwimFootBRRotation(b);
        addSwimBodyRotation(b);
        addSwimBodyPosition(b);
        addSwimNeckRotation(b);
        addSwimTail1Rotation(b);
        addSwimTail2Rotation(b);
        addSwimWhiskerLRotation(b);
        addSwimWhiskerRRotation(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createRest() {
        // At 9.0f this is the longest definition here, and hurt at 0.35f is the shortest.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(9.0f);
        b.m_232274_();
        addRestBodyPosition(b);
        addRestNeckRotation(b);
        addRestNeckPosition(b);
        addRestHeadRotation(b);
        addRestHeadPosition(b);
        addRestWhiskerLRotation(b);
        addRestWhiskerLPosition(b);
        addRestWhiskerRRotation(b);
        addRestWhiskerRPosition(b);
        addRestLegFLRotation(b);
        addRestLegFLScale(b);
        addRestFootFLRotation(b);
        addRestFootFLPosition(b);
        addRestFootFLScale(b);
        addRestLegFRRotation(b);
        addRestLegFRScale(b);
        addRestFootFRRotation(b);
        addRestFootFRPosition(b);
        addRestFootFRScale(b);
        addRestLegBLRotation(b);
        addRestLegBLScale(b);
        addRestFootBLRotation(b);
        addRestFootBLPosition(b);
        addRestFootBLScale(b);
        addRestLegBRRotation(b);
        addRestLegBRScale(b);
        addRestFootBRRotation(b);
        addRestFootBRPosition(b);
        addRestFootBRScale(b);
        addRestTail1Rotation(b);
        addRestTail1Position(b);
        addRestTail2Rotation(b);
        addRestTail2Position(b);
        addRestShellScale(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createRetract() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(0.45f);
        addRetractNeckRotation(b);
        addRetractNeckPosition(b);
        addRetractHeadRotation(b);
        addRetractHeadPosition(b);
        addRetractWhiskerLRotation(b);
        addRetractWhiskerLPosition(b);
        addRetractWhiskerRRotation(b);
        addRetractWhiskerRPosition(b);
        addRetractLegFLRotation(b);
        addRetractLegFLPosition(b);
        addRetractLegFLScale(b);
        addRetractFootFLRotation(b);
        addRetractFootFLPosition(b);
        addRetractLegFRRotation(b);
        addRetractLegFRPosition(b);
        addRetractLegFRScale(b);
        addRetractFootFRRotation(b);
        addRetractFootFRPosition(b);
        addRetractLegBLRotation(b);
        addRetractLegBLPosition(b);
        addRetractLegBLScale(b);
        addRetractFootBLRotation(b);
        addRetractFootBLPosition(b);
        addRetractLegBRRotation(b);
        addRetractLegBRPosition(b);
        addRetractLegBRScale(b);
        addRetractFootBRRotation(b);
        addRetractFootBRPosition(b);
        addRetractTail1Rotation(b);
        addRetractTail1Position(b);
        addRetractTail2Rotation(b);
        addRetractTail2Position(b);
        addRetractShellScale(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createEmerge() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(0.7f);
        addEmergeNeckRotation(b);
        addEmergeNeckPosition(b);
        addEmergeHeadRotation(b);
        addEmergeHeadPosition(b);
        addEmergeLegFLRotation(b);
        addEmergeLegFLPosition(b);
        addEmergeFootFLRotation(b);
        addEmergeLegFRRotation(b);
        addEmergeLegFRPosition(b);
        addEmergeFootFRRotation(b);
        addEmergeLegBLRotation(b);
        addEmergeLegBLPosition(b);
        addEmergeFootBLRotation(b);
        addEmergeLegBRRotation(b);
        addEmergeLegBRPosition(b);
        addEmergeFootBRRotation(b);
        addEmergeTail1Rotation(b);
        addEmergeTail2Rotation(b);
        addEmergeWhiskerLRotation(b);
        addEmergeWhiskerLPosition(b);
        addEmergeWhiskerRRotation(b);
        addEmergeWhiskerRPosition(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createHurt() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(0.35f);
        addHurtBodyRotation(b);
        addHurtBodyPosition(b);
        addHurtNeckRotation(b);
        addHurtNeckPosition(b);
        addHurtHeadRotation(b);
        addHurtLegFLRotation(b);
        addHurtLegFRRotation(b);
        addHurtLegBLRotation(b);
        addHurtLegBRRotation(b);
        addHurtWhiskerLRotation(b);
        addHurtWhiskerRRotation(b);
        addHurtFootFLPosition(b);
        addHurtFootFRPosition(b);
        addHurtFootBLPosition(b);
        addHurtFootBRPosition(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createDeath() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(1.8f);
        addDeathBodyRotation(b);
        addDeathBodyPosition(b);
        addDeathLegFLRotation(b);
        addDeathLegFLPosition(b);
        addDeathFootFLRotation(b);
        addDeathFootFLPosition(b);
        addDeathLegFRRotation(b);
        addDeathFootFRRotation(b);
        addDeathFootFRPosition(b);
        addDeathLegBLRotation(b);
        addDeathLegBLPosition(b);
        addDeathFootBLRotation(b);
        addDeathFootBLPosition(b);
        addDeathLegBRRotation(b);
        addDeathFootBRRotation(b);
        addDeathFootBRPosition(b);
        addDeathNeckRotation(b);
        addDeathHeadRotation(b);
        addDeathTail1Rotation(b);
        addDeathTail2Rotation(b);
        addDeathWhiskerLRotation(b);
        addDeathWhiskerRRotation(b);
        return b.m_232282_();
    }

    private static AnimationDefinition createSpiritShell() {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(3.0f);
        b.m_232274_();
        addSpiritShellShellRotation(b);
        addSpiritShellShellScale(b);
        addSpiritShellBodyPosition(b);
        return b.m_232282_();
    }

    // ---------------------------------------------------------------------------
    // idle（5秒）
    // ---------------------------------------------------------------------------
    private static void addIdleBodyRotation(AnimationDefinition.Builder b) {
        // Every idle channel starts and ends on the same value, so repeating the 5-second cycle
        // never jumps at the seam. The body reaches -0.60 at 2.5, the same midpoint where the body
        // position and shell scale peak.
        b.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,    KeyframeAnimations.m_253186_( 0f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,  KeyframeAnimations.m_253186_(-0.60f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253186_( 0f,    0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleBodyPosition(AnimationDefinition.Builder b) {
        // This uses the same part name as the channel above with a different target. Its rise of
        // 0.25 at 2.5 lines up with the -0.60 lean, and a change to one keyframe time needs the
        // same change in the other.
        b.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0f,    KeyframeAnimations.m_253126_(0f, 0f,    0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,  KeyframeAnimations.m_253126_(0f, 0.25f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253126_(0f, 0f,    0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleShellScale(AnimationDefinition.Builder b) {
        // Scale peaks at 1.012 at 2.5, a 1.2% swell, and returns to 1.0 at both ends so the shell
        // is at its modeled size on the loop seam. The same value is used on all three axes, so
        // the swell is uniform.
        b.m_232279_("shell", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe(0f,    KeyframeAnimations.m_253004_(1.0,      1.0,      1.0     ), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,  KeyframeAnimations.m_253004_(1.012f,   1.012f,   1.012f  ), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253004_(1.0,      1.0,      1.0     ), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleNeckRotation(AnimationDefinition.Builder b) {
        // The neck reaches 1.5 at the midpoint while the body reaches -0.60. Both use the same
        // three keyframe times, so they stay in phase.
        b.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,    KeyframeAnimations.m_253186_(  0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,  KeyframeAnimations.m_253186_(1.5f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253186_(  0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleHeadRotation(AnimationDefinition.Builder b) {
        // The head sway is symmetric, with -6 at 1.25 and +6 at 3.75, passing 0 at 2.5. It crosses
        // center twice per cycle and adds a 1.0 tilt on the first axis at each extreme. These
        // quarter-cycle times are shared with both whiskers.
        b.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,     KeyframeAnimations.m_253186_( 0f,    0f,    0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f,  KeyframeAnimations.m_253186_( 1.0f, -6.0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,   KeyframeAnimations.m_253186_( 0f,    0f,    0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f,  KeyframeAnimations.m_253186_( 1.0f,  6.0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,   KeyframeAnimations.m_253186_( 0f,    0f,    0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleTail1Rotation(AnimationDefinition.Builder b) {
        // The tail keys at 1.7 and 3.4 split the 5-second cycle into segments of 1.7, 1.7 and 1.6
        // seconds. That keeps the tail slightly out of step with the head and whiskers, whose keys
        // sit on exact quarters. The swing runs from +5 to -5, a range of 10 covered in the middle
        // 1.7 seconds.
        b.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,    KeyframeAnimations.m_253186_( 0f,  0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f,  KeyframeAnimations.m_253186_( 0f,  5f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f,  KeyframeAnimations.m_253186_( 0f, -5f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253186_( 0f,  0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleWhiskerLRotation(AnimationDefinition.Builder b) {
        // The whisker first-axis swing is lopsided, with 7.0 at 1.25 and -4.2 at 3.75, which is
        // 60% of the forward value. The third axis is symmetric, +5 then -5. Both axes return to 0
        // at 2.5 and 5.0, in step with the head.
        b.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,     KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f,  KeyframeAnimations.m_253186_(7.0f, 0f,  5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,   KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f,  KeyframeAnimations.m_253186_(-4.2f, 0f, -5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,   KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleWhiskerRRotation(AnimationDefinition.Builder b) {
        // This mirrors whisker_L, with the same times and first-axis values (7.0, -4.2) and
        // third-axis signs swapped (-5, then 5). Editing one whisker without the other breaks the
        // mirror.
        b.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,     KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f,  KeyframeAnimations.m_253186_(7.0f, 0f, -5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,   KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f,  KeyframeAnimations.m_253186_(-4.2f, 0f,  5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,   KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_)));
    }

}
