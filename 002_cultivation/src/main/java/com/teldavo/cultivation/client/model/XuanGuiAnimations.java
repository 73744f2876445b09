/*
 * Defines thirteen keyframe animations for a model whose parts are named body, shell, neck, head,
 * tail_1, tail_2, whisker_L, whisker_R and leg_ and foot_ with FL, FR, BL and BR. Each animation
 * is held in a public static final field. During class initialization each field calls its create
 * method. That method starts a local AnimationDefinition.Builder with m_232275_, sometimes calls
 * m_232274_, passes the builder through add helpers and returns the result of m_232282_. Each
 * helper adds one AnimationChannel of Keyframe values for one part name. The helpers share no
 * data, so a number repeated across channels, such as a mirrored whisker value, must be edited in
 * every copy.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Animation definitions for the idle, walk, sprint, charge impact, bite, slam, swim, rest,
// retract, emerge, hurt, death and spirit shell states.
public final class XuanGuiAnimations {
    /**
     * IDLE and the twelve fields after it are each assigned once when the class initializes. Every
     * create method works on its own local builder and reads no other field, so the order of these
     * initializers does not affect any result.
     */
    public static final AnimationDefinition IDLE = createIdle();
    /**
     * WALK is the 2.4-long cycle in which all four legs and all four feet get channels, along with
     * body, neck, head, tail_1 and both whiskers; shell and tail_2 get none.
     */
    public static final AnimationDefinition WALK = createWalk();
    /**
     * SPRINT covers the same parts as WALK plus a neck position channel and tail_2, and fits its
     * cycle into 0.9 instead of 2.4.
     */
    public static final AnimationDefinition SPRINT = createSprint();
    /**
     * CHARGE_IMPACT is one of seven definitions built without m_232274_. The others are BITE,
     * SLAM, RETRACT, EMERGE, HURT and DEATH.
     */
    public static final AnimationDefinition CHARGE_IMPACT = createChargeImpact();
    /**
     * BITE moves only neck, head, body, the two whiskers and the four foot positions; it adds no
     * leg or tail channel.
     */
    public static final AnimationDefinition BITE = createBite();
    /**
     * SLAM's body, leg, neck and foot channels share the keys 0.45, 0.62 and 0.78, so retiming the
     * slam means moving those keys in every slam helper together.
     */
    public static final AnimationDefinition SLAM = createSlam();
    /**
     * SWIM has no head channel and no shell channel; its neck, body, tails, whiskers, legs and
     * feet all cycle over 1.6.
     */
    public static final AnimationDefinition SWIM = createSwim();
    /**
     * REST is the longest definition at 9.0, and it is the only one that adds scale channels to
     * the four feet.
     */
    public static final AnimationDefinition REST = createRest();
    /**
     * RETRACT lasts 0.45, longer only than HURT's 0.35. Its neck, head, whisker and tail channels
     * end on the values that REST holds.
     */
    public static final AnimationDefinition RETRACT = createRetract();
    /**
     * EMERGE starts its neck and head from REST's values, and every one of its channels reaches
     * zero at 0.7.
     */
    public static final AnimationDefinition EMERGE = createEmerge();
    /**
     * HURT is the shortest definition (0.35), and each of its fifteen channels starts and ends at
     * zero.
     */
    public static final AnimationDefinition HURT = createHurt();
    /**
     * In DEATH, no channel with more than one key ends on its first value; the last keys at 1.8
     * leave the body at y -2.2 and the legs at ±64 on z.
     */
    public static final AnimationDefinition DEATH = createDeath();
    /**
     * SPIRIT_SHELL touches only shell and body, three channels in all, and is one of the six
     * definitions built with m_232274_.
     */
    public static final AnimationDefinition SPIRIT_SHELL = createSpiritShell();

    /**
     * The private constructor stops instances from being made; callers read the static fields
     * directly.
     */
    private XuanGuiAnimations() {}

    /**
     * Builds IDLE from eight channels over 5.0, and each channel starts and ends at the same
     * value. Body x, body y, neck x and shell scale all turn around at 2.5, the midpoint. Head and
     * whiskers key at the quarter points 1.25 and 3.75, with opposite signs in the two halves.
     * tail_1 keys at 1.7 and 3.4, which puts it off the quarter grid the other idle parts use.
     */
    private static AnimationDefinition createIdle() {
        // 5.0 equals the last key time of every idle channel; if it changes, the keys of all eight
        // idle helpers move with it.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(5.0f);
        // m_232274_ is called before any channel is added. IDLE, WALK, SPRINT, SWIM, REST and
        // SPIRIT_SHELL make this call, and the other seven create methods do not.
        b.m_232274_();
        addIdleBodyRotation(b);
        addIdleBodyPosition(b);
        addIdleShellScale(b);
        addIdleNeckRotation(b);
        addIdleHeadRotation(b);
        addIdleTail1Rotation(b);
        addIdleWhiskerLRotation(b);
        addIdleWhiskerRRotation(b);
        // m_232282_ returns the finished definition from the local builder, and nothing else holds
        // a reference to that builder.
        return b.m_232282_();
    }

    /**
     * Builds WALK from nineteen channels on a 2.4 cycle keyed every 0.6. leg_FL and leg_BR reach
     * +20 at 0.6 while leg_FR and leg_BL reach -20, and the pairs swap signs at 1.8. Each foot
     * turns half its leg's angle in the opposite direction. Each foot lifts 0.6 on y at the key
     * where its own leg is at +20, so foot_FL and foot_BR lift at 0.6 and foot_FR and foot_BL lift
     * at 1.8.
     */
    private static AnimationDefinition createWalk() {
        // 2.4 is four steps of 0.6. Retiming the walk means scaling the keys of all nineteen
        // helpers by the same factor as this length.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(2.4f);
        // Same builder call as in createIdle, made before the first walk channel is added.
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
        // No two of the nineteen helpers above share a part and channel kind, so no part receives
        // the same kind of channel twice in WALK.
        return b.m_232282_();
    }

    /**
     * Builds SPRINT from twenty-one channels on a 0.9 cycle keyed every 0.225. Legs swing ±30 with
     * the same pairing as the walk, and feet turn 13.5 against their legs. Foot positions peak at
     * 1.0 when their own leg is at +30. Five channels carry a single key each: neck rotation, neck
     * position, head, tail_1 and tail_2. Each of these holds its part at one value for the whole
     * sprint.
     */
    private static AnimationDefinition createSprint() {
        // 0.9 is the last key time of every multi-key sprint channel, and the 0.225 step is 0.9 /
        // 4.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(0.9f);
        // Sprint makes the same pre-channel builder call as idle and walk.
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
        // Returns SPRINT. The single-key channels have no time past 0, so only the multi-key
        // channels span the 0.9 cycle.
        return b.m_232282_();
    }

    /**
     * Builds CHARGE_IMPACT from sixteen channels over 1.1, without m_232274_. Body, neck, head and
     * legs share keys at 0.25 (windup), 0.45 (hit) and 0.65 (rebound). The whiskers use the
     * quarter points of 1.1 (0.275, 0.55, 0.825) instead. The four foot-position channels cover
     * only part of the span. leg_FL and leg_FR carry identical values, and so do leg_BL and
     * leg_BR, so no _L/_R difference appears.
     */
    private static AnimationDefinition createChargeImpact() {
        // 1.1 matches the last key of the body, neck, head, leg, tail and whisker channels; the
        // foot positions end earlier, at 0.65 and 0.85.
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
        // Returns CHARGE_IMPACT. The helpers are declared in a different order from these calls,
        // and declaration order has no effect; these calls alone decide which channels the
        // definition holds.
        return b.m_232282_();
    }

    /**
     * Builds BITE from ten channels over 0.65, without m_232274_. Neck, head and body key at 0.18
     * (windup) and 0.32 (strike), and neck and head also key at 0.45, before all three return to
     * zero at 0.65. Whiskers use the quarter points 0.1625, 0.325 and 0.4875. The four foot
     * positions have keys only in short windows between 0.1625 and 0.4875.
     */
    private static AnimationDefinition createBite() {
        // 0.65 is the last key of the neck, head, body and whisker channels; the foot positions
        // stop at 0.4875 or earlier.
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
        // Returns BITE. Its whisker_R helper is declared among the slam helpers, so look there
        // when changing the two bite whiskers together.
        return b.m_232282_();
    }

    /**
     * Builds SLAM from twenty channels over 1.5, without m_232274_. Body, legs and neck share keys
     * at 0.45 and 0.62 with equal values, which holds a raised pose, then 0.78 for the landing and
     * 0.92 and 1.1 for rebounds. leg_FL and leg_FR lift 2.6 on y while the BL/BR legs only rotate.
     * The shell scale pulses just after landing, and the whiskers run on the quarter points of
     * 1.5.
     */
    private static AnimationDefinition createSlam() {
        // 1.5 is the last key of the body, leg rotation, neck, head, tail, whisker and foot
        // channels; the leg positions end at 0.78 and the shell scale at 1.0.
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
        // Returns SLAM. The slam leg helpers are declared in BR, BL, FR, FL order, while these
        // calls run in FL, FR, BL, BR order.
        return b.m_232282_();
    }

    /**
     * Builds SWIM from fifteen channels on a 1.6 cycle keyed every 0.4. leg_FL and leg_FR swing
     * ±12 on x, and leg_BL and leg_BR swing ±10 on z; each _R leg is the negation of its _L leg.
     * Each foot turns 0.6 of its own leg's angle with the same sign, whereas walk and sprint feet
     * turn against the leg. tail_1 and tail_2 are the only swim channels that do not start at
     * zero.
     */
    private static AnimationDefinition createSwim() {
        // 1.6 is four steps of 0.4, the spacing of every swim key.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(1.6f);
        // Swim is one of the six definitions that make this call before adding channels.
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
        // Returns SWIM; no head or shell channel is added to it.
        return b.m_232282_();
    }

    /**
     * Builds REST from thirty-four channels over 9.0. Most are single keys that set a fixed pose.
     * Only body position and shell scale change over time, and both peak together at 4.5. The four
     * foot positions use two equal keys at 0 and 9.0. The neck, head, whisker and tail values
     * equal RETRACT's end keys, and the neck and head values equal EMERGE's first keys.
     */
    private static AnimationDefinition createRest() {
        // 9.0 is the last key of body position, foot positions and shell scale; every other rest
        // channel has a key only at 0.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(9.0f);
        // Rest makes the same pre-channel call as idle.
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
        // Returns REST, in which every leg and foot has rotation and scale channels and each foot
        // also has a position channel.
        return b.m_232282_();
    }

    /**
     * Builds RETRACT from thirty-three channels over 0.45, without m_232274_. Each two-key
     * rotation or position channel starts at zero, and each leg scale starts at 1.0; all of them
     * reach their end values at 0.45. For neck, head, whiskers and tails, those end values are the
     * ones REST holds. Leg rotations, foot rotations and foot positions are single zero keys. The
     * shell scale is the only channel with a middle key, at 0.20.
     */
    private static AnimationDefinition createRetract() {
        // 0.45 is the last key of every multi-key retract channel.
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
        // Returns RETRACT, which with REST is one of the two definitions that scale the legs.
        return b.m_232282_();
    }

    /**
     * Builds EMERGE from twenty-two channels over 0.7, without m_232274_. Every channel starts
     * away from zero and reaches zero at 0.7. Neck and head begin at REST's values. The legs begin
     * rolled ±20 on z and raised 3.2 on y. The tails begin at x 7 and the whiskers at x 12. Middle
     * keys sit at 0.35 for the neck and head and at 0.4 for the legs, rear feet, tails and
     * whiskers.
     */
    private static AnimationDefinition createEmerge() {
        // 0.7 is the last key of every emerge channel.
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
        // Returns EMERGE; no body, shell or foot position channel is added to it.
        return b.m_232282_();
    }

    /**
     * Builds HURT from fifteen channels over 0.35, without m_232274_. Every channel has the same
     * three keys: zero at 0, its peak at 0.105 and zero at 0.35, so the peak comes 30% of the way
     * in (0.105 / 0.35). leg_FL and leg_FR both go +12 on x, while leg_BL and leg_BR go +10 and
     * -10 on z.
     */
    private static AnimationDefinition createHurt() {
        // 0.35 is the last key of each hurt channel. Changing it means moving the 0.35 key in all
        // fifteen helpers, and also the 0.105 key if the peak is to stay at 30%.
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
        // Returns HURT, which has no tail, shell or foot rotation channels.
        return b.m_232282_();
    }

    /**
     * Builds DEATH from twenty-two channels over 1.8, without m_232274_. Most channels key at 0.4,
     * 1.0 and 1.8. The body rises to y 0.5 at 0.4, then drops to -1.8 at 1.0 and -2.2 at 1.8.
     * Meanwhile the legs roll to -64 on z for leg_FL and leg_BL and to +64 for leg_FR and leg_BR.
     * Leg rotations are exact z mirrors between the _L and _R legs. Foot positions differ by side,
     * and leg_FR and leg_BR have no position channel.
     */
    private static AnimationDefinition createDeath() {
        // 1.8 is the last key of every death channel.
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
        // Returns DEATH; no channel has a key past 1.8.
        return b.m_232282_();
    }

    /**
     * Builds SPIRIT_SHELL from three channels on a 3.0 cycle. At the 0.9 key the shell swells to
     * 1.035 and the body rises 0.35 on y. The shell then shrinks to 1.01 at 1.8 and back to 1.0 at
     * 3.0. Separately, the shell turns 2 on y at 1.5.
     */
    private static AnimationDefinition createSpiritShell() {
        // 3.0 is the last key of all three spirit shell channels.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(3.0f);
        // The same pre-channel call as in idle, made before the three channels are added.
        b.m_232274_();
        addSpiritShellShellRotation(b);
        addSpiritShellShellScale(b);
        addSpiritShellBodyPosition(b);
        // Returns SPIRIT_SHELL; no part other than shell and body changes in it.
        return b.m_232282_();
    }

    // ---------------------------------------------------------------------------
    // idle（5秒）
    // ---------------------------------------------------------------------------
    private static void addIdleBodyRotation(AnimationDefinition.Builder b) {
        // Body x dips to -0.6 at 2.5, the same key where idle body y and shell scale peak, so the
        // three changes line up in one phase. Keeping that key at the midpoint of 5.0 keeps rise
        // and fall equal in length.
        b.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,    KeyframeAnimations.m_253186_( 0f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,  KeyframeAnimations.m_253186_(-0.60f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253186_( 0f,    0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Lifts body 0.25 on y at the midpoint and returns it to 0 at 5.0. Every idle channel has
     * equal first and last keys.
     */
    private static void addIdleBodyPosition(AnimationDefinition.Builder b) {
        b.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0f,    KeyframeAnimations.m_253126_(0f, 0f,    0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,  KeyframeAnimations.m_253126_(0f, 0.25f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253126_(0f, 0f,    0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Grows the shell by the same factor on all three axes, 1.0 to 1.012 at 2.5, a 1.2% swell. The
     * outer keys pass double literals and the middle key passes float literals, so m_253004_
     * receives both kinds of literal in this channel.
     */
    private static void addIdleShellScale(AnimationDefinition.Builder b) {
        b.m_232279_("shell", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe(0f,    KeyframeAnimations.m_253004_(1.0,      1.0,      1.0     ), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,  KeyframeAnimations.m_253004_(1.012f,   1.012f,   1.012f  ), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253004_(1.0,      1.0,      1.0     ), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Neck x eases to +1.5 at 2.5, opposite in sign to the body's -0.6 at the same key.
     */
    private static void addIdleNeckRotation(AnimationDefinition.Builder b) {
        b.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,    KeyframeAnimations.m_253186_(  0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,  KeyframeAnimations.m_253186_(1.5f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253186_(  0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Head y goes to -6 at 1.25 and +6 at 3.75, passing zero at 2.5, with x 1.0 at both extremes.
     * The result is one swing each way per idle cycle, on the same quarter keys as the whiskers.
     */
    private static void addIdleHeadRotation(AnimationDefinition.Builder b) {
        b.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,     KeyframeAnimations.m_253186_( 0f,    0f,    0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f,  KeyframeAnimations.m_253186_( 1.0f, -6.0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,   KeyframeAnimations.m_253186_( 0f,    0f,    0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f,  KeyframeAnimations.m_253186_( 1.0f,  6.0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,   KeyframeAnimations.m_253186_( 0f,    0f,    0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_1 y goes +5 at 1.7 and -5 at 3.4. Its segments are 1.7, 1.7 and 1.6 long, so the tail
     * keys sit off the quarter points the head and whiskers use.
     */
    private static void addIdleTail1Rotation(AnimationDefinition.Builder b) {
        b.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,    KeyframeAnimations.m_253186_( 0f,  0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f,  KeyframeAnimations.m_253186_( 0f,  5f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f,  KeyframeAnimations.m_253186_( 0f, -5f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,  KeyframeAnimations.m_253186_( 0f,  0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_L goes to x 7 and z 5 at 1.25, and to x -4.2 and z -5 at 3.75. The downward x is 0.6
     * of the upward x, the same ratio the walk, sprint, charge, bite, slam and swim whisker cycles
     * use.
     */
    private static void addIdleWhiskerLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,     KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f,  KeyframeAnimations.m_253186_(7.0f, 0f,  5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,   KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f,  KeyframeAnimations.m_253186_(-4.2f, 0f, -5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,   KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_R copies whisker_L's x values and flips z (-5 at 1.25, +5 at 3.75). Editing one
     * whisker means editing the other the same way to keep them paired.
     */
    private static void addIdleWhiskerRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f,     KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f,  KeyframeAnimations.m_253186_(7.0f, 0f, -5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f,   KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f,  KeyframeAnimations.m_253186_(-4.2f, 0f,  5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(5.0f,   KeyframeAnimations.m_253186_( 0f, 0f,  0f), AnimationChannel.Interpolations.f_232229_)));
    }

// Helper methods that each add one walk or sprint animation channel (limb, foot,
// body, neck, head, tail and whisker rotations and positions) to an animation builder.
    // ==================== Walk - Fore Legs ====================

    private static void addWalkLegFLRotation(AnimationDefinition.Builder builder) {
        // leg_FL x is +20 at 0.6 and -20 at 1.8, and zero at 0, 1.2 and 2.4. leg_BR carries the
        // same values key for key, and leg_FR and leg_BL carry their negation.
        builder.m_232279_("leg_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Half of leg_FL's angle with the opposite sign: -10 against +20 at 0.6, and +10 against -20
     * at 1.8.
     */
    private static void addWalkFootFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Lifts foot_FL 0.6 on y while leg_FL swings to +20 (0 to 1.2). It then holds zero from 1.2 to
     * 2.4 through two equal keys, so the second half of the cycle stays flat.
     */
    private static void addWalkFootFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253126_(0, 0.6f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Negation of leg_FL, -20 at 0.6 and +20 at 1.8, which puts leg_FL and leg_FR half a cycle
     * apart.
     */
    private static void addWalkLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FR turns half of leg_FR's angle with the opposite sign: +10 at 0.6 where the leg is at
     * -20, and -10 at 1.8 where the leg is at +20.
     */
    private static void addWalkFootFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FR holds zero through 1.2 and lifts 0.6 at 1.8, the key where leg_FR reaches +20.
     * foot_FR and foot_FL therefore lift in alternate halves of the cycle.
     */
    private static void addWalkFootFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0, 0.6f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== Walk - Rear Legs ====================

    private static void addWalkLegBLRotation(AnimationDefinition.Builder builder) {
        // Same values as leg_FR, so leg_BL and leg_FR swing together, just as leg_FL and leg_BR
        // do.
        builder.m_232279_("leg_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BL goes +10 at 0.6 and -10 at 1.8, half of leg_BL's angle with the opposite sign; the
     * values are identical to foot_FR's.
     */
    private static void addWalkFootBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BL lifts 0.6 at 1.8 with leg_BL at +20, in the same half as foot_FR. The keys at 0 and
     * 1.2 both hold zero, so the first half stays flat.
     */
    private static void addWalkFootBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0, 0.6f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BR goes +20 at 0.6 and -20 at 1.8, identical to leg_FL.
     */
    private static void addWalkLegBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR goes -10 at 0.6 and +10 at 1.8, matching foot_FL.
     */
    private static void addWalkFootBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR lifts 0.6 at 0.6 together with foot_FL. At the 0.6 and 1.8 keys exactly one pair of
     * feet (FL/BR or FR/BL) is lifted while the other pair holds zero.
     */
    private static void addWalkFootBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253126_(0, 0.6f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== Walk - Body, Head & Tail ====================

    private static void addWalkBodyRotation(AnimationDefinition.Builder builder) {
        // Body y 2.2 and z 1.5 at 0.6, negated at 1.8. The body turns one way during the FL/BR
        // swing and the other way during the FR/BL swing.
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(0, 2.2f, 1.5f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(0, -2.2f, -1.5f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body rises 0.35 at both 0.6 and 1.8, so it bobs twice per 2.4 cycle. The rotation above, by
     * contrast, changes sign between those two keys.
     */
    private static void addWalkBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253126_(0, 0.35f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0, 0.35f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Neck x goes -2 at both 0.6 and 1.8, twice per cycle in step with the body bob.
     */
    private static void addWalkNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-2, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Head x is 2 at both step keys, while y is -3 at 0.6 and +3 at 1.8. The y sign is opposite to
     * the body's y at those keys (+2.2 and -2.2).
     */
    private static void addWalkHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(2, -3, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(2, 3, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_1 y goes ±9 with the same sign as body y at each key (+9 with +2.2 at 0.6), about four
     * times the body's angle.
     */
    private static void addWalkTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(0, 9, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(0, -9, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== Walk - Whiskers ====================

    private static void addWalkWhiskerLRotation(AnimationDefinition.Builder builder) {
        // whisker_L goes up to x 10 with z 6 at 0.6, and down to x -6 with z -6 at 1.8; -6 is 0.6
        // of 10.
        builder.m_232279_("whisker_L",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(10, 0, 6), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-6, 0, -6), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_R has the same x as whisker_L with z negated (-6 at 0.6, +6 at 1.8).
     */
    private static void addWalkWhiskerRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(10, 0, -6), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-6, 0, 6), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== Sprint - Legs ====================

    private static void addSprintLegFLRotation(AnimationDefinition.Builder builder) {
        // leg_FL x is ±30 at 0.225 and 0.675, 1.5 times the walk's ±20, on a 0.9 cycle instead of
        // 2.4. The sign pattern matches the walk's leg_FL.
        builder.m_232279_("leg_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225f, KeyframeAnimations.m_253186_(30, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.675f, KeyframeAnimations.m_253186_(-30, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

// Private helpers that add sprint and charge-impact keyframe channels for the body parts to an animation builder.
   // ================================================================= SPRINT
   // Sprint keyframes span 0.9s, with half-cycle markers every 0.225s.
   private static void addSprintFootFLRotation(AnimationDefinition.Builder builder) {
      // foot_FL turns -13.5 at 0.225 against leg_FL's +30, and +13.5 at 0.675. That is 0.45 of the
      // leg angle with the opposite sign, the same counter-turn the other three sprint feet use.
      builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * foot_FL never drops below zero and sits at 0.645 at both ends. It peaks at 1.0 at 0.225 while
    * leg_FL is at +30 and reaches 0 at 0.675 while the leg is at -30. The keys at 0.5/0.85 (0.593)
    * and 0.55/0.8 (0.451) lie symmetrically around 0.675, so the fall and the climb take the same
    * shape.
    */
   private static void addSprintFootFLPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.00F, 1.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.500F, KeyframeAnimations.m_253126_(0.00F, 0.593F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.550F, KeyframeAnimations.m_253126_(0.00F, 0.451F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.800F, KeyframeAnimations.m_253126_(0.00F, 0.451F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.850F, KeyframeAnimations.m_253126_(0.00F, 0.593F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Negation of sprint leg_FL, so the FL and FR legs are half a cycle apart; leg_BL carries the
    * same values as this leg.
    */
   private static void addSprintLegFRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * foot_FR turns 13.5 against leg_FR's -30 at 0.225, the same 0.45 ratio as foot_FL.
    */
   private static void addSprintFootFRRotation(AnimationDefinition.Builder builder) {
      // Rotates against the leg swing.
      builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * The first part of this channel (0 to 0.4) repeats foot_FL's 0.45-to-0.85 keys shifted back by
    * 0.45: 0.645, 0.593, 0.451, down to 0 at 0.225, then back up. It then peaks at 1.0 at 0.675,
    * where leg_FR is at +30, and ends at 0.645 to match its first key.
    */
   private static void addSprintFootFRPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.000F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.050F, KeyframeAnimations.m_253126_(0.00F, 0.593F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.100F, KeyframeAnimations.m_253126_(0.00F, 0.451F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.350F, KeyframeAnimations.m_253126_(0.00F, 0.451F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.400F, KeyframeAnimations.m_253126_(0.00F, 0.593F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.00F, 1.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * leg_BL uses the same keys as leg_FR, -30 at 0.225 and +30 at 0.675.
    */
   private static void addSprintLegBLRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * foot_BL goes +13.5 at 0.225 and -13.5 at 0.675, identical to foot_FR.
    */
   private static void addSprintFootBLRotation(AnimationDefinition.Builder builder) {
      // Rotates against the leg swing.
      builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Unlike foot_FL and foot_FR, foot_BL rests at 0. It holds 0 from 0 to 0.45 through two equal
    * keys and lifts to 1.0 at 0.675, when leg_BL is at +30.
    */
   private static void addSprintFootBLPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.00F, 1.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * leg_BR has the same values as sprint leg_FL, +30 at 0.225 and -30 at 0.675.
    */
   private static void addSprintLegBRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * foot_BR goes -13.5 at 0.225 and +13.5 at 0.675, identical to foot_FL.
    */
   private static void addSprintFootBRRotation(AnimationDefinition.Builder builder) {
      // Rotates against the leg swing.
      builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * foot_BR lifts to 1.0 at 0.225 with leg_BR at +30 and holds 0 from 0.45 to 0.9. foot_BL and
    * foot_BR are therefore lifted in opposite halves of the cycle.
    */
   private static void addSprintFootBRPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.00F, 1.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * The z keys ±2 fall on 0.225 and 0.675, the same keys where the legs peak, so the body leans
    * once each way per 0.9 cycle.
    */
   private static void addSprintBodyRotation(AnimationDefinition.Builder builder) {
      // Constant 5 deg pitch with a small side-to-side roll (z).
      builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, 2.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, -2.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Body y swings between -0.15 and 0.25, a range of 0.4, and peaks twice per cycle at 0.225 and
    * 0.675.
    */
   private static void addSprintBodyPosition(AnimationDefinition.Builder builder) {
      // First and last keyframes match so the cycle loops without a snap.
      builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, -0.15F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.00F, 0.25F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253126_(0.00F, -0.15F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.00F, 0.25F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, -0.15F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * A single key holds neck x at -6 for the whole sprint; there is no second key to move toward.
    */
   private static void addSprintNeckRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-6.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * A single key holds the neck at z -1.2, which together with the -6 rotation fixes the sprint
    * neck offset.
    */
   private static void addSprintNeckPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, 0.00F, -1.20F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Head x is held at 8, opposite in sign to the neck's -6.
    */
   private static void addSprintHeadRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(8.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * tail_1 x is held at -18. Together with tail_2's fixed -12, this means the sprint tail never
    * swings, unlike the walk's ±9 tail_1.
    */
   private static void addSprintTail1Rotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-18.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * tail_2 x is held at -12. tail_2 gets channels only in sprint, swim, rest, retract, emerge and
    * death.
    */
   private static void addSprintTail2Rotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * whisker_L goes up to x 22 with z 10 at 0.225, and down to x -13.2 with z -10 at 0.675; -13.2
    * is 0.6 of 22.
    */
   private static void addSprintWhiskerLRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(22.00F, 0.00F, 10.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.20F, 0.00F, -10.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * whisker_R has the same x as whisker_L with z flipped: -10 at 0.225 and +10 at 0.675.
    */
   private static void addSprintWhiskerRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(22.00F, 0.00F, -10.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.20F, 0.00F, 10.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   // ============================================================= CHARGE IMPACT
   // Body pitch over the impact: windup -> snap -> recoil -> settle, keyframes spanning 1.1s.
   private static void addChargeImpactBodyRotation(AnimationDefinition.Builder builder) {
      // After the snap to -9 at 0.45, each swing is smaller than the last (+5, then -2, then 0),
      // so the body settles by 1.1.
      builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.250F, KeyframeAnimations.m_253186_(3.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(-9.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.650F, KeyframeAnimations.m_253186_(5.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.850F, KeyframeAnimations.m_253186_(-2.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.100F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

/**
 * Builds keyframe channels for the charge impact and the bite. Each method hands the given builder
 * one channel for one named part, and that part string must match the model's part name. Key times
 * rise in order within every array.
 */
    // 撞击动画
    private static void addChargeImpactBodyPosition(AnimationDefinition.Builder pBuilder) {
        // Body z swings from +2 at 0.25 to -3 at 0.45, a 5.0 change in 0.2 while y drops to -0.6.
        // The later overshoots of z 0.8 and -0.3 shrink toward zero.
        pBuilder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                // Anticipation
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.2F, 2.0F), AnimationChannel.Interpolations.f_232229_),
                // Impact
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.6F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                // Recovery
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.2F, 0.8F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -0.3F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // 撞击时颈部旋转
    private static void addChargeImpactNeckRotation(AnimationDefinition.Builder pBuilder) {
        // Neck x goes -6 at 0.25 and -12 at 0.45, so it keeps moving the same way through the hit
        // while the body reverses. It then overshoots to +6 at 0.65. With no key at 0.85, it goes
        // straight from +6 to 0 at 1.1.
        pBuilder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                // Anticipation
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                // Impact
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                // Recovery
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * Neck z moves +1.4 at 0.25, then -2.5 at the 0.45 hit, a 3.9 change in 0.2, and overshoots to
     * 0.8 at 0.65.
     */
    private static void addChargeImpactNeckPosition(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 1.4F), AnimationChannel.Interpolations.f_232229_),
                // 命中
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_),
                // 冲撞晃动
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.8F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * Head x follows the neck at two thirds of its windup (-4 against -6 at 0.25, -8 against -12
     * at 0.45) but overshoots further at 0.65, +8 against the neck's +6.
     */
    private static void addChargeImpactHeadRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // 撞击腿部动画
    private static void addChargeImpactLegFLRotation(AnimationDefinition.Builder pBuilder) {
        // leg_FL goes -18 at 0.25, +26 at the 0.45 hit and -8 at 0.65, then 0 at 1.1.
        pBuilder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * leg_FR is identical to leg_FL key for key, whereas in the walk leg_FR is leg_FL negated.
     */
    private static void addChargeImpactLegFRRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * leg_BL moves opposite to leg_FL at each key: +12 at 0.25, -22 at 0.45 and +6 at 0.65.
     */
    private static void addChargeImpactLegBLRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-22.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * leg_BR has the same values as leg_BL.
     */
    private static void addChargeImpactLegBRRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-22.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * tail_1 makes one dip to -20 at the hit key 0.45 and returns to 0 by 1.1, with no windup key
     * at 0.25.
     */
    private static void addChargeImpactTail1Rotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * whisker_L keys at the quarter points of 1.1 (0.275, 0.55, 0.825) instead of the
     * 0.25/0.45/0.65 hit keys, so the flick runs on its own even cycle. x goes up to 26 and down
     * to -15.6, which is 0.6 of 26.
     */
    private static void addChargeImpactWhiskerLRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(26.0F, 0.0F, 12.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-15.6F, 0.0F, -12.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * whisker_R has the same x as whisker_L with z flipped: -12 at 0.275 and +12 at 0.825.
     */
    private static void addChargeImpactWhiskerRRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(26.0F, 0.0F, -12.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-15.6F, 0.0F, 12.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // 撞击时后脚位置
    private static void addChargeImpactFootBLPosition(AnimationDefinition.Builder pBuilder) {
        // foot_BL has keys only from 0.25 to 0.65 and none at 0 or 1.1, so outside that window the
        // channel has no key of its own. Its four y values stay between 0.32 and 0.532.
        pBuilder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.424F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.32F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.532F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * foot_BR uses the same four keys as foot_BL, so the BL and BR feet stay level with each other
     * through the hit.
     */
    private static void addChargeImpactFootBRPosition(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.424F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.32F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.532F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // 撞击时前脚位置
    private static void addChargeImpactFootFLPosition(AnimationDefinition.Builder pBuilder) {
        // foot_FL spikes to 1.599 at the 0.45 hit key and falls to 0.571 by 0.55. Its first key is
        // at 0.275 and its last at 0.85, so the spans 0 to 0.275 and 0.85 to 1.1 lie outside its
        // keys.
        pBuilder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.141F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 1.599F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.571F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 0.263F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.354F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * foot_FR has the same values as foot_FL; a change to either FL/FR foot has to be copied to
     * the other to keep them equal.
     */
    private static void addChargeImpactFootFRPosition(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.141F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 1.599F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.571F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 0.263F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.354F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // ===== 撕咬动画 =====

    private static void addBiteNeckRotation(AnimationDefinition.Builder pBuilder) {
        // Neck x swings from +12 at 0.18 to -10 at 0.32, a change of 22 in 0.14 and the fastest in
        // the bite. It then eases to -6 at 0.45 before reaching 0 at the 0.65 end.
        pBuilder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        // 准备：向前低头
                        new Keyframe(0.18F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        // 咬合
                        new Keyframe(0.32F, KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        // 回正
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Neck z moves +2.2 at the windup and -3.5 at 0.32, stays near there (-3.0 at 0.45) and then
     * returns to 0.
     */
    private static void addBiteNeckPosition(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.18F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 2.2F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -3.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * At the strike the head's x exceeds the neck's (-16 against -10 at 0.32), while its windup is
     * slightly smaller (10 against 12 at 0.18).
     */
    private static void addBiteHeadRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.18F, KeyframeAnimations.m_253186_(10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32F, KeyframeAnimations.m_253186_(-16.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Body x adds a small +2 and -2.5 at the neck's windup and strike keys. With no key at 0.45,
     * it goes straight from -2.5 at 0.32 to 0 at 0.65.
     */
    private static void addBiteBodyRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.18F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32F, KeyframeAnimations.m_253186_(-2.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * whisker_L keys at the quarter points of 0.65 rather than on the neck's keys. x goes up to 30
     * and down to -18 (0.6 of 30), with z ±14.
     */
    private static void addBiteWhiskerLRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1625F, KeyframeAnimations.m_253186_(30.0F, 0.0F, 14.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4875F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, -14.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

// Private helper methods that each add one animation channel, such as bite and slam poses,
// to an animation builder.
    private static void addSlamLegBRPosition(AnimationDefinition.Builder builder) {
        // All four keys of leg_BR's slam position are zero, and the last one sits at 0.78 while
        // the definition runs to 1.5.
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BR holds +8 on x from 0.45 to 0.62 through two equal keys. It then goes to -6 at the
     * 0.78 landing and +4 at 0.92, and settles at 0 by 1.5.
     */
    private static void addSlamLegBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BL has the same values as leg_BR; the two BL/BR legs move together in the slam.
     */
    private static void addSlamLegBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BL's position keys are all zero, like leg_BR's; only leg_FL and leg_FR get a non-zero
     * slam position.
     */
    private static void addSlamLegBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FR goes -18 at 0.45 and eases to -15 while raised. It swings to +24 at the 0.78 landing
     * and back through +4 at 0.92. leg_FL uses the same numbers.
     */
    private static void addSlamLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(-15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Raises leg_FR 2.6 on y at 0.45 and 2.4 at 0.62, then returns it to 0 at 0.78, the landing
     * key. The channel has no keys after 0.78.
     */
    private static void addSlamLegFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FL's slam rotation is identical to leg_FR's.
     */
    private static void addSlamLegFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(-15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FL's position is identical to leg_FR's, so the two legs rise and land together.
     */
    private static void addSlamLegFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Neck x is held at -12 through the raised phase (0.45 and 0.62), then goes to -4 at the
     * landing and +3 at 0.92.
     */
    private static void addSlamNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The head has no key at 0.62, so it keeps turning from -8 at 0.45 to -12 at 0.78 through the
     * raised phase instead of holding. It then returns to 0 by 1.5.
     */
    private static void addSlamHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_1 rises to +14 at 0.45 along with body x and swings to -10 at the 0.78 landing, with no
     * hold key at 0.62.
     */
    private static void addSlamTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body x is +14 from 0.45 to 0.62 and -8 at 0.78. It then makes shrinking overshoots of +3 and
     * -1.5 at 0.92 and 1.1 before reaching 0 at 1.5.
     */
    private static void addSlamBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body y goes up 1.0 and holds to 0.62, then drops to -0.8 at 0.78, a fall of 1.8 in 0.16. It
     * then goes to 0.3, -0.2 and 0 on the same rebound keys as the rotation.
     */
    private static void addSlamBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 1.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 1.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, -0.8F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.2F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The shell holds 1.0 from 0 to 0.78 through two equal keys, so the pulse to 1.035 at 0.84
     * only begins at the landing. It is back to 1.0 at 1.0, before the 1.5 end. 1.034999966621399
     * is the double value of the float 1.035f, the peak the spirit shell also reaches.
     */
    private static void addSlamShellScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("shell", new AnimationChannel(AnimationChannel.Targets.f_232252_, new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.84F, KeyframeAnimations.m_253004_(1.034999966621399, 1.034999966621399, 1.034999966621399), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_L keys at the quarter points of 1.5 (0.375, 0.75, 1.125) and ignores the 0.45 and
     * 0.78 slam keys. x goes up to 34 and down to -20.4 (0.6 of 34), with z ±16.
     */
    private static void addSlamWhiskerLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375F, KeyframeAnimations.m_253186_(34.0F, 0.0F, 16.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.125F, KeyframeAnimations.m_253186_(-20.4F, 0.0F, -16.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the bite's whisker_R channel, though it is declared here among the slam helpers and
     * called from createBite. It has whisker_L's bite x values (30, then -18) with z negated (-14,
     * then +14) on the same 0.1625 quarter steps.
     */
    private static void addBiteWhiskerRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1625F, KeyframeAnimations.m_253186_(30.0F, 0.0F, -14.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4875F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 14.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Four keys between 0.32 and 0.4875, falling on y from 0.254 to 0.127. There is no key at 0 or
     * 0.65, so the rest of the bite lies outside this channel's keys.
     */
    private static void addBiteFootFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.32F, KeyframeAnimations.m_253126_(0.0F, 0.254F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 0.251F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.156F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4875F, KeyframeAnimations.m_253126_(0.0F, 0.127F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FR has the same four keys as foot_FL.
     */
    private static void addBiteFootFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.32F, KeyframeAnimations.m_253126_(0.0F, 0.254F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 0.251F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.156F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4875F, KeyframeAnimations.m_253126_(0.0F, 0.127F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Just two keys, 0.217 at 0.1625 and 0.24 at 0.18, a window of 0.0175 around the neck's windup
     * key.
     */
    private static void addBiteFootBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.1625F, KeyframeAnimations.m_253126_(0.0F, 0.217F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.18F, KeyframeAnimations.m_253126_(0.0F, 0.24F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR has the same two keys as foot_BL.
     */
    private static void addBiteFootBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.1625F, KeyframeAnimations.m_253126_(0.0F, 0.217F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.18F, KeyframeAnimations.m_253126_(0.0F, 0.24F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

// Helper methods that add rotation, position and scale keyframe channels for the model's swim,
// rest and retract poses to an animation builder.
    private static void addSwimWhiskerRRotation(AnimationDefinition.Builder builder) {
        // whisker_R goes to x 16 at 0.4 and x -9.6 at 1.2 (0.6 of 16), with z -12 and then +12;
        // whisker_L has the same x with z flipped.
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(16.0F, 0.0F, -12.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(-9.6F, 0.0F, 12.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The body stays lowered between y -3.0 and -2.7, rising 0.3 at 4.5 together with the shell's
     * 1.012 peak. The literal -2.70000004768372F rounds to the float -2.7f.
     */
    private static void addRestBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -3.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5F, KeyframeAnimations.m_253126_(0.0F, -2.70000004768372F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, -3.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A single key holds neck x at 14, the value retract ends on and emerge starts from.
     */
    private static void addRestNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Holds neck z at 5.5, matching retract's last key and emerge's first.
     */
    private static void addRestNeckPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 5.5F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Head x is -14, the negation of the neck's 14; retract and emerge use the same pair of
     * values.
     */
    private static void addRestHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Holds the head at (0, -0.5, 4.5), identical to retract's final key and emerge's first.
     */
    private static void addRestHeadPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -0.5F, 4.5F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * whisker_L x is held at 24; whisker_R uses the same value, and retract ends both whiskers on
     * it.
     */
    private static void addRestWhiskerLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * whisker_L is raised 3.5 on y, the same as retract's end; emerge instead starts the whiskers
     * at 1.5.
     */
    private static void addRestWhiskerLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * whisker_R uses the same 24 as whisker_L, unmirrored, since only x is set.
     */
    private static void addRestWhiskerRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * whisker_R uses the same 3.5 on y as whisker_L.
     */
    private static void addRestWhiskerRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A single zero key. All four rest leg rotations are zero, so the legs differ from neutral
     * here only through their scale channels.
     */
    private static void addRestLegFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Shrinks the leg to 0.9 on x and z and 0.5 on y. Retract ends its legs at (0.4, 0.4, 0.6), a
     * different set of factors. The double 0.8999999761581421 is the float 0.9f.
     */
    private static void addRestLegFLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.8999999761581421, 0.5, 0.8999999761581421), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FL is set to x -6 and z -6; foot_FR shares the -6 x and differs only in the sign of z.
     */
    private static void addRestFootFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Two keys at 0 and 9.0 carry the same y of 0.535, so foot_FL holds that value across the
     * whole rest length.
     */
    private static void addRestFootFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The foot scale (1.111, 2.0, 1.111) is close to the reciprocal of the leg scale (0.9, 0.5,
     * 0.9): 0.9 × 1.111 ≈ 1.0 and 0.5 × 2.0 = 1.0.
     */
    private static void addRestFootFLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.1109999418258667, 2.0, 1.1109999418258667), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FR's rotation is a single zero key, like the other three rest leg rotations.
     */
    private static void addRestLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FR uses the same (0.9, 0.5, 0.9) scale as every rest leg.
     */
    private static void addRestLegFRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.8999999761581421, 0.5, 0.8999999761581421), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FR is set to x -6 and z +6, with the z sign flipped from foot_FL.
     */
    private static void addRestFootFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 6.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FR is held at y 0.535 by two equal keys, like all four rest feet.
     */
    private static void addRestFootFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FR uses the same (1.111, 2.0, 1.111) factors as the other rest feet.
     */
    private static void addRestFootFRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.1109999418258667, 2.0, 1.1109999418258667), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A zero rotation key; the BL and BR legs, like the FL and FR legs, change at rest only
     * through scale.
     */
    private static void addRestLegBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BL uses the same factors as leg_FL and leg_FR.
     */
    private static void addRestLegBLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.8999999761581421, 0.5, 0.8999999761581421), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The BL and BR feet take x +6 where the FL and FR feet take -6; foot_BL has z -6 like
     * foot_FL.
     */
    private static void addRestFootBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(6.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BL has the same held 0.535 on y as foot_FL and foot_FR.
     */
    private static void addRestFootBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BL uses the same scale factors as the other three feet.
     */
    private static void addRestFootBLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.1109999418258667, 2.0, 1.1109999418258667), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This zero key still gives leg_BR a rest rotation channel, so all four legs have both
     * rotation and scale in REST.
     */
    private static void addRestLegBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BR completes the set of four identical rest leg scales.
     */
    private static void addRestLegBRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.8999999761581421, 0.5, 0.8999999761581421), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BR is set to x +6 and z +6, completing the pattern FL (-6, -6), FR (-6, +6), BL (+6,
     * -6), BR (+6, +6).
     */
    private static void addRestFootBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 6.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BR has the same held 0.535 on y as the other feet.
     */
    private static void addRestFootBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BR has the same scale factors as the other feet.
     */
    private static void addRestFootBRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.1109999418258667, 2.0, 1.1109999418258667), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_1 x is held at -10, the value retract ends on.
     */
    private static void addRestTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_1 is held at z -3, equal to retract's final key.
     */
    private static void addRestTail1Position(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -3.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_2 x is held at -8, equal to retract's end value.
     */
    private static void addRestTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_2 is held at z -2, equal to retract's end value.
     */
    private static void addRestTail2Position(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The shell grows to 1.012 at 4.5 and returns to 1.0 at 9.0, the same peak as the idle shell
     * spread over 9.0 instead of 5.0. 1.0119999647140503 is the double value of the float 1.012f.
     */
    private static void addRestShellScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("shell", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5F, KeyframeAnimations.m_253004_(1.0119999647140503, 1.0119999647140503, 1.0119999647140503), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Neck x goes from 0 to 14 over the full 0.45, ending on rest's held value.
     */
    private static void addRetractNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Neck z goes from 0 to 5.5 by 0.45.
     */
    private static void addRetractNeckPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 5.5F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Head x goes from 0 to -14, countering the neck's 14 by the same amount.
     */
    private static void addRetractHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The head moves to (0, -0.5, 4.5) by 0.45, the pose rest then holds.
     */
    private static void addRetractHeadPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.5F, 4.5F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * whisker_L x goes from 0 to 24, the rest value.
     */
    private static void addRetractWhiskerLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * whisker_L y goes from 0 to 3.5.
     */
    private static void addRetractWhiskerLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * whisker_R's rotation is the same as whisker_L's; no mirroring is needed since only x moves.
     */
    private static void addRetractWhiskerRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * whisker_R y goes from 0 to 3.5, matching whisker_L.
     */
    private static void addRetractWhiskerRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A single zero key, so leg_FL's rotation channel in retract keeps one value throughout.
     */
    private static void addRetractLegFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Raises leg_FL 2.6 on y, the same height the slam lifts leg_FL and leg_FR to at 0.45.
     */
    private static void addRetractLegFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Scales leg_FL from 1.0 to 0.4 on x and y and 0.6 on z by 0.45. The long doubles are the
     * float values 0.4f and 0.6f.
     */
    private static void addRetractLegFLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(0.40000000596046448D, 0.40000000596046448D, 0.60000002384185791D), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FL's rotation is a single zero key.
     */
    private static void addRetractFootFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FL's position is a single zero key; the feet get no movement of their own in retract.
     */
    private static void addRetractFootFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FR's rotation is a single zero key, as for leg_FL.
     */
    private static void addRetractLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FR rises 2.6 on y by 0.45, the same as leg_FL.
     */
    private static void addRetractLegFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FR scales to (0.4, 0.4, 0.6), the same as leg_FL.
     */
    private static void addRetractLegFRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(0.40000000596046448D, 0.40000000596046448D, 0.60000002384185791D), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FR's rotation is a single zero key.
     */
    private static void addRetractFootFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FR's position is a single zero key.
     */
    private static void addRetractFootFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BL's rotation is a single zero key.
     */
    private static void addRetractLegBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BL rises 2.6 on y, so all four legs rise by the same amount in retract.
     */
    private static void addRetractLegBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BL scales to (0.4, 0.4, 0.6), the same as the other legs.
     */
    private static void addRetractLegBLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(0.40000000596046448D, 0.40000000596046448D, 0.60000002384185791D), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BL's rotation is a single zero key.
     */
    private static void addRetractFootBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BL's position is a single zero key.
     */
    private static void addRetractFootBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BR's rotation is a single zero key.
     */
    private static void addRetractLegBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BR rises 2.6 on y, like the other three legs.
     */
    private static void addRetractLegBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BR scales to (0.4, 0.4, 0.6), completing the four identical retract leg scales.
     */
    private static void addRetractLegBRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(0.40000000596046448D, 0.40000000596046448D, 0.60000002384185791D), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BR's rotation is a single zero key.
     */
    private static void addRetractFootBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_BR's position is a single zero key.
     */
    private static void addRetractFootBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_1 x goes from 0 to -10, rest's held value.
     */
    private static void addRetractTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_1 z goes from 0 to -3.
     */
    private static void addRetractTail1Position(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -3.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_2 x goes from 0 to -8.
     */
    private static void addRetractTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_2 z goes from 0 to -2.
     */
    private static void addRetractTail2Position(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The only retract channel with a middle key: the shell reaches 1.02 at 0.20 and is back to
     * 1.0 at 0.45, so it ends at normal size while the other parts reach their end values.
     */
    private static void addRetractShellScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("shell", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20F, KeyframeAnimations.m_253004_(1.0199999809265137D, 1.0199999809265137D, 1.0199999809265137D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Neck x goes from 14 (rest's value) to 2 at 0.35 and to 0 at 0.7; 0.35 is the midpoint of
     * 0.7.
     */
    private static void addEmergeNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Neck z goes from 5.5 to 0.6 at the midpoint, so 4.9 of the 5.5 travel happens in the first
     * half.
     */
    private static void addEmergeNeckPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 5.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.6F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Head x starts at -14 (rest's value). Head y swings to -8 at 0.35 and +8 at 0.55, one swing
     * each way, before all components return to 0.
     */
    private static void addEmergeHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(4.0F, -8.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.0F, 8.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The head moves from (0, -0.5, 4.5) to z 0.4 at 0.35 and 0 at 0.55. The 0.55 and 0.7 keys are
     * equal, so the head position holds after 0.55.
     */
    private static void addEmergeHeadPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, -0.5F, 4.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.4F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FL starts rolled 20 on z, falls to 4 at 0.4 and 0 at 0.7. leg_BL uses the same numbers,
     * and leg_FR and leg_BR use their negation.
     */
    private static void addEmergeLegFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 4.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FL starts raised 3.2 on y, higher than retract's 2.6, and drops to 0.4 by 0.4.
     */
    private static void addEmergeLegFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 3.2F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.0F, 0.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FL starts at z -20, the negation of leg_FL's starting roll. With no middle key, it goes
     * straight to 0 at 0.7.
     */
    private static void addEmergeFootFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FR's z goes -20, -4, 0, the negation of leg_FL.
     */
    private static void addEmergeLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_FR follows the same 3.2, 0.4, 0 lift as leg_FL.
     */
    private static void addEmergeLegFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 3.2F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.0F, 0.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * foot_FR goes from z +20 to 0, turned against leg_FR's -20 start just as foot_FL is against
     * leg_FL.
     */
    private static void addEmergeFootFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BL has the same z roll as leg_FL: 20, 4, 0.
     */
    private static void addEmergeLegBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 4.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * leg_BL follows the same 3.2, 0.4, 0 lift as leg_FL and leg_FR.
     */
    private static void addEmergeLegBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 3.2F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.0F, 0.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Keyframe data for the death and spirit shell animations. Each helper adds one channel for one
 * bone to the builder it is given, and several helpers can target the same bone, such as rotation
 * and position for leg_FL. Keys within a channel must run in ascending time, and the bone strings
 * must match the model's part names exactly.
 */
    // ── 死亡 ──

    private static void addDeathBodyPosition(AnimationDefinition.Builder b) {
        // The body rises 0.5 at 0.4, falls to -1.8 by 1.0 and reaches -2.2 at 1.8. By 1.0 it has
        // already covered 2.3 of the 2.7 total drop from the 0.4 peak.
        b.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253126_(0f, 0.5f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, -1.8f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, -2.2f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FL's z goes -20, -58, -64, so 58 of the 64 is reached by 1.0. Its x goes -10, then +18
     * and +22.
     */
    private static void addDeathLegFLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("leg_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-10f, 0f, -20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(18f, 0f, -58f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(22f, 0f, -64f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FL's position has keys only at 1.0 (y 0.339) and 1.8 (y 0.597), so the channel begins
     * partway through. leg_FR has no position channel in death.
     */
    private static void addDeathLegFLPosition(AnimationDefinition.Builder b) {
        b.m_232279_("leg_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 0.339f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 0.597f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FL's z runs opposite to leg_FL's (+12, +29, +25.6) and eases back slightly between 1.0
     * and 1.8. Its x (5, -9, -11) also opposes the leg's.
     */
    private static void addDeathFootFLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("foot_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(5f, 0f, 12f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-9f, 0f, 29f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-11f, 0f, 25.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FL's y goes 0, 1.487 at 1.0 and 1.798 at 1.8. These differ from foot_FR's 1.0 and 1.4,
     * so the FL and FR feet are set separately.
     */
    private static void addDeathFootFLPosition(AnimationDefinition.Builder b) {
        b.m_232279_("foot_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 1.487f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 1.798f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FR has the same x as leg_FL with z negated (20, 58, 64).
     */
    private static void addDeathLegFRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("leg_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-10f, 0f, 20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(18f, 0f, 58f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(22f, 0f, 64f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FR has the same x as foot_FL with z negated.
     */
    private static void addDeathFootFRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("foot_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(5f, 0f, -12f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-9f, 0f, -29f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-11f, 0f, -25.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FR's y is 1.0 at 1.0 and 1.4 at 1.8, values shared with foot_BR.
     */
    private static void addDeathFootFRPosition(AnimationDefinition.Builder b) {
        b.m_232279_("foot_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 1.000f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 1.400f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BL's x runs opposite to leg_FL's (+8, -18, -22), while its z matches leg_FL's (-20, -58,
     * -64).
     */
    private static void addDeathLegBLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("leg_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(8f, 0f, -20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-18f, 0f, -58f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-22f, 0f, -64f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * A single key of 0.29 on y at 1.8, with no other key to move between.
     */
    private static void addDeathLegBLPosition(AnimationDefinition.Builder b) {
        b.m_232279_("leg_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 0.29f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BL's x (-4, 9, 11) opposes leg_BL's (8, -18, -22), and its z (12, 29, 25.6) is the same
     * as foot_FL's.
     */
    private static void addDeathFootBLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("foot_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4f, 0f, 12f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(9f, 0f, 29f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(11f, 0f, 25.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BL's y is 1.089 at 1.0 and 1.968 at 1.8, the largest foot lift in death.
     */
    private static void addDeathFootBLPosition(AnimationDefinition.Builder b) {
        b.m_232279_("foot_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 1.089f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 1.968f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BR has the same x as leg_BL, with positive z like leg_FR.
     */
    private static void addDeathLegBRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("leg_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(8f, 0f, 20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-18f, 0f, 58f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-22f, 0f, 64f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR has the same x as foot_BL with z negated.
     */
    private static void addDeathFootBRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("foot_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4f, 0f, -12f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(9f, 0f, -29f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(11f, 0f, -25.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR has the same values as foot_FR.
     */
    private static void addDeathFootBRPosition(AnimationDefinition.Builder b) {
        b.m_232279_("foot_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 1.000f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 1.400f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Neck x goes 9 at 0.4, then -22 and -26, with a small z of 4 and 5 on the last two keys.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder b) {
        b.m_232279_("neck",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(9f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-22f, 0f, 4f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-26f, 0f, 5f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Head x goes 4, -14, -18, the same shape as the neck at a smaller size.
     */
    private static void addDeathHeadRotation(AnimationDefinition.Builder b) {
        b.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(4f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-14f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-18f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_1 x goes to -12 at 0.4 and then straight to 18 at 1.8, with no key at 1.0.
     */
    private static void addDeathTail1Rotation(AnimationDefinition.Builder b) {
        b.m_232279_("tail_1",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-12f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(18f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_2 has just two keys, 0 and then 12 at 1.8.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder b) {
        b.m_232279_("tail_2",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(12f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_L x goes to 20 at 0.4 and then -34 at 1.8.
     */
    private static void addDeathWhiskerLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("whisker_L",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(20f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-34f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_R is identical to whisker_L.
     */
    private static void addDeathWhiskerRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("whisker_R",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(20f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-34f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    // ── 魂贝护体 ──

    private static void addSpiritShellShellRotation(AnimationDefinition.Builder b) {
        // The shell turns 2 on y at 1.5, the midpoint of 3.0.
        b.m_232279_("shell",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, 2f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Shell scale goes 1.035 at 0.9, 1.01 at 1.8 and 1.0 at 3.0. Here 1.0 is passed as float
     * literals, while the idle and slam shell channels pass doubles.
     */
    private static void addSpiritShellShellScale(AnimationDefinition.Builder b) {
        b.m_232279_("shell",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253004_(1.0f, 1.0f, 1.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253004_(1.035f, 1.035f, 1.035f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253004_(1.01f, 1.01f, 1.01f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253004_(1.0f, 1.0f, 1.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body y peaks at 0.35 at 0.9 and has no key after that until 0.0 at 3.0, so it returns over
     * 0.9 to 3.0 while the shell passes through 1.01 at 1.8.
     */
    private static void addSpiritShellBodyPosition(AnimationDefinition.Builder b) {
        b.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253126_(0f, 0.350f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addSlamWhiskerRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of whisker_L (x kept, y and z negated).
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(34.0F, 0.0F, -16.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.125F, KeyframeAnimations.m_253186_(-20.4F, 0.0F, 16.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BL keys on the slam body keys (0.45, 0.62, 0.78, 0.92, 1.1, 1.5). It holds 0.2675
     * through the raised phase, dips below zero at the 0.78 landing and alternates sign on the
     * rebounds, the same sign pattern as the body's y.
     */
    private static void addSlamFootBLPosition(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 0.267 on axis y
        // (half the typical peak of foot_BL in the other states).
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.2675F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 0.2675F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, -0.15286F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.92F, KeyframeAnimations.m_253126_(0.0F, 0.05732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.02866F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR's values are identical to foot_BL's key for key, because the x component is zero and
     * negating it changes nothing.
     */
    private static void addSlamFootBRPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of foot_BL (x negated, y and z kept).
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.2675F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 0.2675F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, -0.15286F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.92F, KeyframeAnimations.m_253126_(0.0F, 0.05732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.02866F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FL uses the same keys and sign pattern as foot_BL with a 0.3 peak. It is held while
     * leg_FL and leg_FR are lifted 2.6.
     */
    private static void addSlamFootFLPosition(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 0.3 on axis y
        // (half the typical peak of foot_FL in the other states).
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, -0.17143F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.92F, KeyframeAnimations.m_253126_(0.0F, 0.06429F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.03214F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FR's values are identical to foot_FL's, since x is zero.
     */
    private static void addSlamFootFRPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of foot_FL (x negated, y and z kept).
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, -0.17143F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.92F, KeyframeAnimations.m_253126_(0.0F, 0.06429F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.03214F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FL x is +12 at 0.4 and -12 at 1.2, keyed every 0.4 over 1.6.
     */
    private static void addSwimLegFLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 1.6 s, amplitude 12 on axis x (half the typical
        // peak of leg_FL in the other states).
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FL goes 7.2 at 0.4 and -7.2 at 1.2, the same sign as leg_FL at each key.
     */
    private static void addSwimFootFLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: leg_FL scaled by 0.6.
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(7.2F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-7.2F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FR goes -12 at 0.4 and +12 at 1.2, the negation of leg_FL.
     */
    private static void addSwimLegFRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.8 s) phase shift of leg_FL.
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FR goes -7.2 and +7.2, the same sign as leg_FR and 0.6 of its angle.
     */
    private static void addSwimFootFRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.8 s) phase shift of foot_FL.
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-7.2F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.2F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BL swings on z (-10 at 0.4, +10 at 1.2), where leg_FL and leg_FR swing on x.
     */
    private static void addSwimLegBLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 1.6 s, amplitude 10 on axis z (half the typical
        // peak of leg_BL in the other states).
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -10.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 10.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BL's z goes -6 and +6, 0.6 of leg_BL with the same sign.
     */
    private static void addSwimFootBLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: leg_BL scaled by 0.6.
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BR's z goes +10 and -10, the negation of leg_BL.
     */
    private static void addSwimLegBRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.8 s) phase shift of leg_BL.
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 10.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -10.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR's z goes +6 and -6, the same sign as leg_BR.
     */
    private static void addSwimFootBRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.8 s) phase shift of foot_BL.
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body x goes -2.5 at 0.4 and +2.5 at 1.2.
     */
    private static void addSwimBodyRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 1.6 s, amplitude 2.5 on axis x (half the typical
        // peak of body in the other states).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body y goes +0.5 at 0.4 and -0.5 at 1.2, so the body drops below its zero level, unlike the
     * walk bob, which never goes below 0.
     */
    private static void addSwimBodyPosition(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 1.6 s, amplitude 0.5 on axis y (half the typical
        // peak of body in the other states).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Neck x goes -6 at 0.4 and +6 at 1.2, the same sign as the swim body rotation at each key.
     */
    private static void addSwimNeckRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 1.6 s, amplitude 6 on axis x (half the typical peak
        // of neck in the other states).
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_1 starts away from zero: 3.9525 at 0 and 1.6, 5.77735 at 0.4. The key at t + 0.8 is the
     * negative of the key at t, so the swing is symmetric around zero but shifted in phase from
     * the legs.
     */
    private static void addSwimTail1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 1.6 s, amplitude 7 on axis x (half the typical peak
        // of tail_1 in the other states).
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.9525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.77735F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.9525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-5.77735F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(3.9525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_2 uses the same five values as tail_1, so the two tail parts turn by equal amounts.
     */
    private static void addSwimTail2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.9525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.77735F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.9525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-5.77735F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(3.9525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_L goes to x 16 and z 12 at 0.4, and to x -9.6 and z -12 at 1.2.
     */
    private static void addSwimWhiskerLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of whisker_R (x kept, y and z negated).
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(16.0F, 0.0F, 12.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-9.6F, 0.0F, -12.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BL's z goes 12, 2.4, 0: 0.6 of leg_BL's 20 and 4 with the same sign, whereas foot_FL
     * and foot_FR start at ±20 against their legs.
     */
    private static void addEmergeFootBLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: leg_BL scaled by 0.6.
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 12.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.4F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BR's z goes -20, -4, 0, matching leg_FR.
     */
    private static void addEmergeLegBRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of leg_BL (x kept, y and z negated).
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -20.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BR follows the same 3.2, 0.4, 0 lift on y as the other three legs.
     */
    private static void addEmergeLegBRPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of leg_BL (x negated, y and z kept).
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 3.2F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR's z goes -12, -2.4, 0, the negation of foot_BL.
     */
    private static void addEmergeFootBRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of foot_BL (x kept, y and z negated).
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -12.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.4F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_1 x starts at 7, is 1.4 at 0.4 (a fifth of the start) and 0 at 0.7.
     */
    private static void addEmergeTail1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 7 on axis x
        // (half the typical peak of tail_1 in the other states).
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(7.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_2 uses the same values as tail_1.
     */
    private static void addEmergeTail2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(7.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_L x goes 12, 2.4 at 0.4 and 0 at 0.7, the same one-fifth drop at 0.4 as the tails.
     */
    private static void addEmergeWhiskerLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 12 on axis x
        // (half the typical peak of whisker_L in the other states).
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_L y goes 1.5, 0.3 at 0.4 and 0 at 0.7.
     */
    private static void addEmergeWhiskerLPosition(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 1.5 on axis y
        // (half the typical peak of whisker_L in the other states).
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 1.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_R's rotation is identical to whisker_L's, since only x is non-zero.
     */
    private static void addEmergeWhiskerRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of whisker_L (x kept, y and z negated).
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_R's position is identical to whisker_L's, since only y is non-zero.
     */
    private static void addEmergeWhiskerRPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of whisker_L (x negated, y and z kept).
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 1.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body x reaches -2.5 at 0.105 and returns to 0 at 0.35.
     */
    private static void addHurtBodyRotation(AnimationDefinition.Builder builder) {
        // Restored channel: the state has no other channel to follow, so it uses a plain hit-and-
        // recover envelope, peak 2.5 on axis x (half the typical peak of body in the other states).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(-2.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body y rises 0.5 at 0.105, the same key as the body rotation's peak.
     */
    private static void addHurtBodyPosition(AnimationDefinition.Builder builder) {
        // Restored channel: the state has no other channel to follow, so it uses a plain hit-and-
        // recover envelope, peak 0.5 on axis y (half the typical peak of body in the other states).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Neck x goes -6 at 0.105, the same sign as the body's -2.5.
     */
    private static void addHurtNeckRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 6 on axis x
        // (half the typical peak of neck in the other states).
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Neck z goes +1.5 at 0.105.
     */
    private static void addHurtNeckPosition(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 1.5 on axis z
        // (half the typical peak of neck in the other states).
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 1.5F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Head x goes -3.6 at 0.105, which is 0.6 of the neck's -6.
     */
    private static void addHurtHeadRotation(AnimationDefinition.Builder builder) {
        // Restored channel: neck scaled by 0.6.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(-3.6F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FL x goes +12 at 0.105.
     */
    private static void addHurtLegFLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 12 on axis x
        // (half the typical peak of leg_FL in the other states).
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_FR's values equal leg_FL's (+12 on x), because x is the only non-zero component.
     */
    private static void addHurtLegFRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of leg_FL (x kept, y and z negated).
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BL's z goes +10 at 0.105.
     */
    private static void addHurtLegBLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 10 on axis z
        // (half the typical peak of leg_BL in the other states).
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 10.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BR's z goes -10, the negation of leg_BL.
     */
    private static void addHurtLegBRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of leg_BL (x kept, y and z negated).
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -10.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_L x goes 12 at 0.105.
     */
    private static void addHurtWhiskerLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 12 on axis x
        // (half the typical peak of whisker_L in the other states).
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * whisker_R's values equal whisker_L's, because only x is set.
     */
    private static void addHurtWhiskerRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of whisker_L (x kept, y and z negated).
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FL's y rises 0.3 at 0.105.
     */
    private static void addHurtFootFLPosition(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 0.3 on axis y
        // (half the typical peak of foot_FL in the other states).
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_FR's values equal foot_FL's, because x is zero.
     */
    private static void addHurtFootFRPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of foot_FL (x negated, y and z kept).
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BL's y rises 0.2675 at 0.105, a little below foot_FL's 0.3.
     */
    private static void addHurtFootBLPosition(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 0.267 on axis y
        // (half the typical peak of foot_BL in the other states).
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253126_(0.0F, 0.2675F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * foot_BR's values equal foot_BL's.
     */
    private static void addHurtFootBRPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of foot_BL (x negated, y and z kept).
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.105F, KeyframeAnimations.m_253126_(0.0F, 0.2675F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Body x eases over the death keys 0.4, 1.0 and 1.8 through -0.78125 and -2.26562 to -2.5,
     * reaching about 91% of its final value by 1.0. That is front-loaded like the body's y fall.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 2.5 on axis x
        // (half the typical peak of body in the other states).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.78125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.26562F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
