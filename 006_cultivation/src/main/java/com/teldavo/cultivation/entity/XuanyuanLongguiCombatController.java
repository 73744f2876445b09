/*
 * Runs server-side attack and cast state for one longgui entity. The begin methods open at most
 * one attack, beginDivineArt opens a cast channel, and tickServer advances the channel, the attack
 * or a HURT/SHELL_GUARD clip, in that priority. Each attack counts ticks from 1 and settles damage
 * at fixed contact ticks, or across a window for the tail sweep, after which finishAttack calls
 * refreshLocomotionTrack. Four per-attack cooldowns are set when an attack opens and run down once
 * per tick in tickServer; they are the only state written to and read from NBT.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-only combat state for the Xuanyuan longgui: one attack or cast channel is open at a time,
 * lands at its contact tick, and returns to the locomotion track once the clip has run out.
 * Forward leaps drive their own displacement.
 */
public final class XuanyuanLongguiCombatController {
    // Clip durations in ticks; an active attack ends once its tick count reaches the duration.
    public static final int BITE_DURATION_TICKS = 24;          // 1.2s
    /**
     * Contact lands on the 13th attack tick, because tickAttack increments the counter before
     * comparing it, so the first tick it sees is 1.
     */
    public static final int BITE_HIT_TICK = 13;                // mid-snap contact
    /**
     * Reach in blocks from meleeOrigin to the nearest face of the target's box. It is checked when
     * the bite opens and again at the contact tick.
     */
    public static final double BITE_REACH = 2.8;
    /**
     * This equals the clip length and is set when the bite opens, so both run down one per tick
     * and the cooldown reaches zero on the tick the clip finishes.
     */
    public static final int BITE_COOLDOWN_TICKS = 24;

    public static final int TAIL_SWEEP_DURATION_TICKS = 76;    // 3.8s
    /**
     * Contact bounds for the sweep clip. tickAttack asks LongguiAquaticRules.inTailSweepWindow on
     * every tick, so settleTailSweep may run on several ticks; sweepHits limits each entity id to
     * one hit per sweep.
     */
    public static final int TAIL_SWEEP_WINDOW_START_TICK = 28; // sweep contact begins
    public static final int TAIL_SWEEP_WINDOW_END_TICK = 37;   // sweep contact ends
    /**
     * Used both to grow the search box around the body and as the reach passed to
     * LongguiAquaticRules.tailSweepHits.
     */
    public static final double TAIL_SWEEP_REACH = 4.5;
    public static final int TAIL_SWEEP_COOLDOWN_TICKS = 160;
    public static final float TAIL_SWEEP_DAMAGE_MULTIPLIER = 1.6F;
    public static final double TAIL_SWEEP_KNOCKBACK = 1.1;
    public static final double TAIL_SWEEP_APPLIES_NO_DISPLACEMENT = 0.0;

    public static final int HEAVY_STOMP_DURATION_TICKS = 60;   // 3.0s
    public static final int HEAVY_STOMP_HIT_TICK = 31;         // impact
    /**
     * One tick after the impact, tickAttack only plays a second sound here; damage is dealt at
     * HEAVY_STOMP_HIT_TICK alone.
     */
    public static final int HEAVY_STOMP_SECOND_CONTACT_TICK = 32; // secondary impact sound
    /**
     * Used both as the opening gate, measured from the body position to the target's box, and as
     * the settle radius in settleRadius.
     */
    public static final double HEAVY_STOMP_RADIUS = 4.0;
    public static final int HEAVY_STOMP_COOLDOWN_TICKS = 200;
    public static final float HEAVY_STOMP_DAMAGE_MULTIPLIER = 1.8F;
    public static final double HEAVY_STOMP_KNOCKBACK = 0.6;
    /**
     * Slowness lasts 40 ticks at amplifier 1 and is applied only by the stomp, since settleRadius
     * gets slow=true only from settleStomp.
     */
    public static final int HEAVY_STOMP_SLOW_TICKS = 40;
    public static final int HEAVY_STOMP_SLOW_AMPLIFIER = 1;

    public static final int FORWARD_LEAP_DURATION_TICKS = 52;  // 2.6s
    public static final double FORWARD_LEAP_RADIUS = 2.0;
    public static final int FORWARD_LEAP_COOLDOWN_TICKS = 120;
    public static final float FORWARD_LEAP_DAMAGE_MULTIPLIER = 2.0F;
    public static final double FORWARD_LEAP_KNOCKBACK = 0.45;
    /**
     * The leap opens only when m_20270_ to the target lies within [3.0, 11.3]; a target at 2.5 or
     * 12 blocks is refused.
     */
    public static final double FORWARD_LEAP_MIN_DISTANCE = 3.0;
    public static final double FORWARD_LEAP_MAX_DISTANCE = 11.3;
    /**
     * Also the upper clamp for the death-clip value restored in readNbt.
     */
    public static final int DEATH_DURATION_TICKS = 56;         // 2.8s

    /**
     * Returns the minimum realm for opening a track. canOpenAttack compares ordinals, so a longgui
     * whose realm ordinal is below the gate cannot open that attack. A null track gets the
     * SOUL_FORMATION gate, as do all the non-attack tracks listed.
     */
    public static Realm physicalRealmGate(@Nullable XuanyuanLongguiEntity.AnimationTrack track) {
        if (track == null) {
            return Realm.SOUL_FORMATION;
        }
        // With no default branch, the switch expression must name every AnimationTrack constant,
        // so adding a track requires a gate here.
        return switch (track) {
            case BITE -> Realm.QI_REFINING;
            case TAIL_SWEEP -> Realm.NASCENT_SOUL;
            case HEAVY_STOMP -> Realm.SOUL_FORMATION;
            case FORWARD_LEAP -> Realm.FOUNDATION_BUILDING;
            case IDLE, WALK, SWIM, SHELL_GUARD, TIDAL_ROAR, DEATH,
                CAST_TIDAL_BURST, CAST_MOUNTAIN_SEAL, CAST_JADE_LANCES -> Realm.SOUL_FORMATION;
            case HURT -> Realm.SOUL_FORMATION;
        };
    }

    /**
     * Keys for the four persisted cooldowns. Attack and channel progress are not saved; readNbt
     * interrupts instead.
     */
    private static final String NBT_BITE_COOLDOWN = "LongguiBiteCooldown";
    private static final String NBT_SWEEP_COOLDOWN = "LongguiSweepCooldown";
    private static final String NBT_STOMP_COOLDOWN = "LongguiStompCooldown";
    private static final String NBT_LEAP_COOLDOWN = "LongguiLeapCooldown";

    private final XuanyuanLongguiEntity entity;
    private int biteCooldown;
    private int sweepCooldown;
    private int stompCooldown;
    private int leapCooldown;

    /**
     * Ticks left on a HURT or SHELL_GUARD clip. It is counted down only when no channel or attack
     * is open.
     */
    private int transientTicks;
    @Nullable
    private XuanyuanLongguiEntity.AnimationTrack transientTrack;

    /**
     * The one open attack track, or null. A non-null value blocks canOpenAttack, playHurt and
     * playShellGuard.
     */
    @Nullable
    private XuanyuanLongguiEntity.AnimationTrack activeAttack;
    private int activeAttackTicks;
    private int activeAttackDuration;
    /**
     * Makes the single-contact hits of bite, stomp and leap settle at most once. The tail sweep
     * does not consult it.
     */
    private boolean activeAttackLanded;
    /**
     * Target fixed at open time, used by settleBite and tickForwardLeap. The sweep and the radius
     * hits search the level instead.
     */
    @Nullable
    private LivingEntity attackTarget;
    private int settledHits;
    /**
     * Entity ids already struck during the current tail sweep. It is cleared when a sweep opens
     * and in finishAttack.
     */
    private final Set<Integer> sweepHits = new HashSet<>();
    private Vec3 leapDirection = Vec3.f_82478_;
    /**
     * Starting height. Each leap tick aims for leapStartY plus LongguiAquaticRules.leapHeight at
     * that tick, rather than adding to the current height.
     */
    private double leapStartY;
    /**
     * Highest attack tick already passed through leapDisplacementDelta. It only grows during a
     * leap.
     */
    private int leapAppliedTick;
    /**
     * Running total of gaitTick times the length of leapDirection. It is reset only when a leap
     * opens, so it outlives finishAttack.
     */
    private double leapAppliedBlocks;

    /**
     * Open cast track, or null. It takes priority over any attack in tickServer, and
     * beginDivineArt ends an open attack before setting it.
     */
    @Nullable
    private XuanyuanLongguiEntity.AnimationTrack channel;
    @Nullable
    private Spell channelSpell;
    /**
     * Ticks remaining on the cast clip, counted down from the track's durationTicks while
     * channelElapsed counts up alongside it.
     */
    private int channelTicks;
    private int channelElapsed;

    XuanyuanLongguiCombatController(XuanyuanLongguiEntity entity) {
        this.entity = entity;
    }

    /**
     * Called once per server tick. Order matters: human form clears everything, and time stasis
     * freezes cooldowns and clips. Cooldowns then run down, even while restrained. Only after that
     * is one of channel, attack or transient clip advanced.
     */
    void tickServer() {
        if (entity.humanForm()) {
            interrupt();
            return;
        }
        if (TimeStasisHandler.isEntityStopped(entity)) {
            return;
        }
        if (biteCooldown > 0) {
            biteCooldown--;
        }
        if (sweepCooldown > 0) {
            sweepCooldown--;
        }
        if (stompCooldown > 0) {
            stompCooldown--;
        }
        if (leapCooldown > 0) {
            leapCooldown--;
        }
        // A restrained longgui drops its attack or channel and holds still every tick.
        if (BeastSpellCaster.isRestrained(entity)) {
            interrupt();
            entity.lockMovement();
            return;
        }
        // When the m_6084_ check fails, open clips stay where they are and are neither advanced
        // nor closed.
        if (!entity.m_6084_()) {
            return;
        }
        // The channel beats the attack, which beats the transient clip. beginDivineArt ends any
        // attack first, so the first two are not normally open together.
        if (channel != null) {
            tickChannel();
        } else if (activeAttack != null) {
            tickAttack();
        } else if (transientTicks > 0) {
            transientTicks--;
            // When a HURT or SHELL_GUARD clip runs out, locomotion is restored; a clip with
            // durationTicks 10 clears on its tenth counted tick.
            if (transientTicks == 0) {
                transientTrack = null;
                if (entity.m_6084_()) {
                    entity.refreshLocomotionTrack();
                }
            }
        }
    }

    /** Bite: opens the snap attack only when the target is within bite reach. */
    boolean beginBite(@Nullable LivingEntity target) {
        // Refused if canOpenAttack fails, the bite is cooling down, or the target's box is more
        // than 2.8 blocks from meleeOrigin. withinBiteReach also refuses a null target.
        if (!canOpenAttack(XuanyuanLongguiEntity.AnimationTrack.BITE, target)
            || biteCooldown > 0 || !withinBiteReach(target)) {
            return false;
        }
        // The cooldown starts when the bite opens, not when it lands, so a bite that misses still
        // costs the full 24 ticks.
        openAttack(XuanyuanLongguiEntity.AnimationTrack.BITE, target, BITE_DURATION_TICKS, true);
        biteCooldown = BITE_COOLDOWN_TICKS;
        return true;
    }

    /**
     * Tail sweep: no reach gate at opening; hits are decided by the sweep arc during the contact
     * window. It does not turn to face the target, so the arc keeps the facing it opened with.
     */
    boolean beginTailSweep(@Nullable LivingEntity target) {
        if (!canOpenAttack(XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP, target) || sweepCooldown > 0) {
            return false;
        }
        openAttack(XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP, target, TAIL_SWEEP_DURATION_TICKS, false);
        sweepCooldown = TAIL_SWEEP_COOLDOWN_TICKS;
        // Cleared here as well as in finishAttack, so a new sweep starts with no remembered
        // victims.
        sweepHits.clear();
        return true;
    }

    /** Heavy stomp: point-blank only — the impact ring is centred on the body. */
    boolean beginHeavyStomp(@Nullable LivingEntity target) {
        if (!canOpenAttack(XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP, target) || stompCooldown > 0
            || !withinStompRadius(target)) {
            return false;
        }
        openAttack(XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP, target, HEAVY_STOMP_DURATION_TICKS, true);
        stompCooldown = HEAVY_STOMP_COOLDOWN_TICKS;
        return true;
    }

    /** Forward leap: a gap-closer that opens only between the minimum and maximum leap distance. */
    boolean beginForwardLeap(@Nullable LivingEntity target) {
        if (!canOpenAttack(XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP, target) || leapCooldown > 0) {
            return false;
        }
        double distance = entity.m_20270_(target);
        if (distance < FORWARD_LEAP_MIN_DISTANCE || distance > FORWARD_LEAP_MAX_DISTANCE) {
            return false;
        }
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // If the horizontal offset measures below 1.0E-6, for example a target almost straight
        // above, there is no heading to leap along and nothing is opened.
        if (direction.m_82556_() < 1.0E-6) {
            return false;
        }
        // openAttack turns to face the target before leapDirection is computed from the same
        // offset.
        openAttack(XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP, target, FORWARD_LEAP_DURATION_TICKS, true);
        leapCooldown = FORWARD_LEAP_COOLDOWN_TICKS;
        double alongTarget = direction.m_82553_();
        // The step scale is min(1, horizontal gap / 8). A gap of 4 blocks gives 0.5, and a gap of
        // 10 is capped at 1.0, so short leaps move proportionally less per gait tick.
        leapDirection = direction.m_82541_().m_82490_(Math.min(1.0, alongTarget / 8.0));
        // Recorded at opening so the arc's height is relative to where the leap starts.
        leapStartY = entity.m_20186_();
        leapAppliedTick = 0;
        leapAppliedBlocks = 0.0;
        return true;
    }

    /**
     * Shared gate for all four attacks. It needs server side, a passing m_6084_ and failing
     * m_6162_, a valid threat, nothing already open, a realm at or above the track's gate, and an
     * entity that is neither restrained nor time-stopped.
     */
    private boolean canOpenAttack(@Nullable XuanyuanLongguiEntity.AnimationTrack track, @Nullable LivingEntity target) {
        return !entity.m_9236_().f_46443_ && entity.m_6084_() && !entity.m_6162_()
            && entity.isValidThreat(target) && activeAttack == null && channel == null
            && entity.getRealm().ordinal() >= physicalRealmGate(track).ordinal()
            && !BeastSpellCaster.isRestrained(entity) && !TimeStasisHandler.isEntityStopped(entity);
    }

    /**
     * Resets the attack counters and drops any HURT or SHELL_GUARD clip so the attack takes over
     * at once. Bite, stomp and leap snap their yaw to the target; the sweep keeps its current
     * facing.
     */
    private void openAttack(XuanyuanLongguiEntity.AnimationTrack track, LivingEntity target,
                            int durationTicks, boolean turnToFace) {
        entity.m_6710_(target);
        attackTarget = target;
        activeAttack = track;
        activeAttackTicks = 0;
        activeAttackDuration = durationTicks;
        activeAttackLanded = false;
        transientTicks = 0;
        transientTrack = null;
        if (turnToFace) {
            faceTarget(target);
        }
        entity.setPrimaryTrack(track);
    }

    private void tickAttack() {
        // Incremented before any check, so contact ticks count from 1 and an attack of duration D
        // finishes on its D-th tick.
        activeAttackTicks++;
        XuanyuanLongguiEntity.AnimationTrack track = activeAttack;
        if (track == XuanyuanLongguiEntity.AnimationTrack.BITE) {
            if (activeAttackTicks == BITE_HIT_TICK && !activeAttackLanded) {
                activeAttackLanded = true;
                settleBite();
            }
        } else if (track == XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP) {
            // No landed flag here: settleTailSweep can run on every tick in the window and relies
            // on sweepHits to skip repeat victims.
            if (LongguiAquaticRules.inTailSweepWindow(activeAttackTicks)) {
                settleTailSweep();
            }
        } else if (track == XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP) {
            // Impact lands on tick 31 and a second sound plays on tick 32; the else-if keeps the
            // two on separate ticks.
            if (activeAttackTicks == HEAVY_STOMP_HIT_TICK && !activeAttackLanded) {
                activeAttackLanded = true;
                settleStomp();
            } else if (activeAttackTicks == HEAVY_STOMP_SECOND_CONTACT_TICK) {
                entity.m_5496_(SoundEvents.f_12361_, 1.0F, 0.55F);
            }
        } else if (track == XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP
            && activeAttackTicks <= 30) {
            // After landing the remaining ticks only run out the clip; no more displacement.
            tickForwardLeap();
        }
        // Checked after the contact work, so a contact tick equal to the duration still settles
        // before the attack closes.
        if (activeAttackTicks >= activeAttackDuration) {
            finishAttack();
        }
    }

    private boolean withinBiteReach(@Nullable LivingEntity target) {
        if (target == null) {
            return false;
        }
        // Measured from meleeOrigin to the edge of the target's box: a near face 2.5 blocks away
        // passes, and one at 3.0 fails.
        return distanceToBody(target.m_20191_(), meleeOrigin()) <= BITE_REACH;
    }

    private boolean withinStompRadius(@Nullable LivingEntity target) {
        if (target == null) {
            return false;
        }
        // Unlike the bite, this is measured from the body's own position rather than an offset
        // origin.
        return distanceToBody(target.m_20191_(), entity.m_20182_()) <= HEAVY_STOMP_RADIUS;
    }

    /** Bite reach is measured from this point, offset from the body along the current yaw. */
    private Vec3 meleeOrigin() {
        // LongguiAquaticRules.meleeOriginOffset supplies an x,z pair for the current yaw; the
        // height comes from m_20227_ at 0.6.
        double[] offset = LongguiAquaticRules.meleeOriginOffset(entity.m_146908_());
        return new Vec3(entity.m_20185_() + offset[0], entity.m_20227_(0.6), entity.m_20189_() + offset[1]);
    }

    private void settleBite() {
        LivingEntity target = attackTarget;
        // The target may have died or stopped being a valid threat in the 13 ticks since opening;
        // then the bite deals nothing.
        if (target == null || !entity.isValidThreat(target)) {
            return;
        }
        // Settle-time revalidation: the target must still be in range at the snap, not merely
        // when the bite opened.
        if (!withinBiteReach(target)) {
            return;
        }
        float damage = attackDamage(1.0F);
        // settledHits and the snap sound follow only a damage call that returned true.
        if (target.m_6469_(BeastStrikeKinds.mobStrike(entity, false), damage)) {
            settledHits++;
            entity.m_5496_(SoundEvents.f_12487_, 0.9F, 0.55F);
        }
    }

    private void settleTailSweep() {
        // Entity searches need a ServerLevel; on any other level the sweep does nothing.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        float damage = attackDamage(TAIL_SWEEP_DAMAGE_MULTIPLIER);
        float yaw = entity.m_146908_();
        Vec3 centre = entity.m_20191_().m_82399_();
        // Candidates come from the body box grown by TAIL_SWEEP_REACH. They are kept only if their
        // id is not yet hit, tailSweepHits accepts their centre's x,z offset from the body centre
        // at the current yaw, and they are valid threats.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
            entity.m_20191_().m_82400_(TAIL_SWEEP_REACH),
            candidate -> !sweepHits.contains(candidate.m_19879_())
                && LongguiAquaticRules.tailSweepHits(
                candidate.m_20191_().m_82399_().f_82479_ - centre.f_82479_,
                candidate.m_20191_().m_82399_().f_82481_ - centre.f_82481_,
                yaw, TAIL_SWEEP_REACH)
                && entity.isValidThreat(candidate));
        for (LivingEntity victim : candidates) {
            // The id is recorded before damage, so a victim whose damage call fails is not tried
            // again later in the window.
            sweepHits.add(victim.m_19879_());
            victim.f_19802_ = 0;
            if (!victim.m_6469_(BeastStrikeKinds.mobStrike(entity, true), damage)) {
                continue;
            }
            settledHits++;
            // Knockback gets the negated horizontal offset from the longgui to the victim, and it
            // is skipped for victims immune to forced movement.
            Vec3 away = victim.m_20182_().m_82546_(entity.m_20182_());
            if (!DharmaBodyControlImmunityHandler.isImmune(
                victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, entity)) {
                victim.m_147240_((float) TAIL_SWEEP_KNOCKBACK, -away.f_82479_, -away.f_82481_);
            }
        }
    }

    private void settleStomp() {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The impact sound plays before the damage pass, even when no one is in range.
        entity.m_5496_(SoundEvents.f_12361_, 1.3F, 0.45F);
        // Reuses settleRadius with slow=true, so stomp victims also get the 40-tick slowness
        // unless they are immune to movement slowdown.
        settleRadius(level, HEAVY_STOMP_RADIUS, HEAVY_STOMP_DAMAGE_MULTIPLIER, HEAVY_STOMP_KNOCKBACK, true);
    }

    private void tickForwardLeap() {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = attackTarget;
        // The yaw re-aims at a living target every tick, but leapDirection stays as set at
        // opening.
        if (target != null && target.m_6084_()) {
            faceTarget(target);
        }
        double gaitTick = LongguiAquaticRules.leapDisplacementDelta(leapAppliedTick, activeAttackTicks);
        leapAppliedTick = Math.max(leapAppliedTick, activeAttackTicks);
        leapAppliedBlocks += gaitTick * leapDirection.m_82553_();
        // Height is a target value, so the vertical step is the difference between the desired y
        // and the current y.
        double desiredY = leapStartY + LongguiAquaticRules.leapHeight(activeAttackTicks);
        // The horizontal step is leapDirection scaled by gaitTick. The combined step passes
        // through BeastPlayerAttackRules.clampHeavyStep before use.
        Vec3 displacement = BeastPlayerAttackRules.clampHeavyStep(new Vec3(
            leapDirection.f_82479_ * gaitTick,
            desiredY - entity.m_20186_(),
            leapDirection.f_82481_ * gaitTick));
        // The full step is used only when it is non-trivial and m_45756_ accepts the moved box.
        // Otherwise only the vertical part is applied, so a blocked leap still follows its height
        // curve.
        if (displacement.m_82556_() > 1.0E-10 && level.m_45756_(entity, entity.m_20191_().m_82383_(displacement))) {
            entity.m_6478_(MoverType.SELF, displacement);
        } else if (Math.abs(displacement.f_82480_) > 1.0E-10) {
            entity.m_6478_(MoverType.SELF, new Vec3(0.0, displacement.f_82480_, 0.0));
        }
        // Velocity is overwritten after the move, so the leap's motion comes only from these
        // explicit steps.
        entity.m_20256_(Vec3.f_82478_);
        // Suppress the airborne fall-distance accumulator so the synthetic lift never reads as a fall.
        entity.f_19789_ = 0.0F;
        // Landing settles once, on tick 30, with a 2.0-block ring and no slowness.
        if (activeAttackTicks == 30 && !activeAttackLanded) {
            activeAttackLanded = true;
            entity.m_5496_(SoundEvents.f_11913_, 0.5F, 0.6F);
            settleRadius(level, FORWARD_LEAP_RADIUS, FORWARD_LEAP_DAMAGE_MULTIPLIER,
                FORWARD_LEAP_KNOCKBACK, false);
        }
    }

    /**
     * Distance from a point to the nearest face of a bounding box (zero inside it), so range is
     * measured to the body's edge rather than to its centre.
     */
    private static double distanceToBody(AABB body, Vec3 point) {
        // Each axis takes the gap beyond whichever face the point lies past, or zero if within.
        // For a box spanning x 0 to 1 and a point at x 3, dx = max(0, max(-3, 2)) = 2.
        double dx = Math.max(0.0, Math.max(body.f_82288_ - point.f_82479_, point.f_82479_ - body.f_82291_));
        double dy = Math.max(0.0, Math.max(body.f_82289_ - point.f_82480_, point.f_82480_ - body.f_82292_));
        double dz = Math.max(0.0, Math.max(body.f_82290_ - point.f_82481_, point.f_82481_ - body.f_82293_));
        // With dx 2, dy 0 and dz 1.5 the result is sqrt(4 + 0 + 2.25) = 2.5.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Shared by the stomp and the leap landing. Here the point is each candidate's box centre and
     * the box is the longgui's own, so range runs from the victim's centre to the longgui's edge.
     */
    private void settleRadius(ServerLevel level, double radius, float multiplier,
                              double knockback, boolean slow) {
        float damage = attackDamage(multiplier);
        AABB body = entity.m_20191_();
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, body.m_82400_(radius),
            candidate -> distanceToBody(body, candidate.m_20191_().m_82399_()) <= radius
                && entity.isValidThreat(candidate))) {
            victim.f_19802_ = 0;
            // Slowness and knockback follow only a damage call that returned true.
            if (!victim.m_6469_(BeastStrikeKinds.mobStrike(entity, true), damage)) {
                continue;
            }
            settledHits++;
            if (slow && !DharmaBodyControlImmunityHandler.isImmune(
                victim, DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN, entity)) {
                ImmortalBodyEffects.add(victim, new MobEffectInstance(MobEffects.f_19597_,
                    HEAVY_STOMP_SLOW_TICKS, HEAVY_STOMP_SLOW_AMPLIFIER, false, true, true), entity);
            }
            Vec3 away = victim.m_20182_().m_82546_(entity.m_20182_());
            if (!DharmaBodyControlImmunityHandler.isImmune(
                victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, entity)) {
                victim.m_147240_((float) knockback, -away.f_82479_, -away.f_82481_);
            }
        }
    }

    /**
     * The attack attribute times the multiplier plus beastAttackBonus. With an attribute of 10 and
     * a bonus of 2, a stomp deals 10 × 1.8 + 2 = 20 and a leap 10 × 2.0 + 2 = 22.
     */
    private float attackDamage(float multiplier) {
        return (float) entity.m_21133_(Attributes.f_22281_) * multiplier + entity.beastAttackBonus();
    }

    /**
     * Clears attack state, but leapStartY and leapAppliedBlocks are kept, so leapAppliedBlocks
     * still reads the last leap's total afterwards.
     */
    private void finishAttack() {
        activeAttack = null;
        attackTarget = null;
        activeAttackTicks = 0;
        activeAttackDuration = 0;
        sweepHits.clear();
        leapDirection = Vec3.f_82478_;
        leapAppliedTick = 0;
        // Return to the locomotion track.
        if (entity.m_6084_()) {
            entity.refreshLocomotionTrack();
        }
    }

    /**
     * Opens a cast channel when the spell has a cast clip. There is no target, realm gate or
     * cooldown here, and an open attack is ended instead of blocking the cast.
     */
    boolean beginDivineArt(Spell spell) {
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || channel != null
            || BeastSpellCaster.isRestrained(entity) || TimeStasisHandler.isEntityStopped(entity)) {
            return false;
        }
        // Spells with no clip are refused before any state changes.
        XuanyuanLongguiEntity.AnimationTrack track = channelTrackFor(spell);
        if (track == null) {
            return false;
        }
        if (activeAttack != null) {
            finishAttack();
        }
        transientTicks = 0;
        transientTrack = null;
        channel = track;
        channelSpell = spell;
        channelTicks = track.durationTicks();
        channelElapsed = 0;
        entity.setPrimaryTrack(track);
        // Movement is locked at the start and again on every channel tick.
        entity.lockMovement();
        return true;
    }

    /** Maps a Spell to its cast clip. Spells without a cast clip return null. */
    @Nullable
    static XuanyuanLongguiEntity.AnimationTrack channelTrackFor(@Nullable Spell spell) {
        // A null spell, or any spell other than the three mapped ones, gives null, which
        // beginDivineArt treats as refusal.
        if (spell == null) {
            return null;
        }
        return switch (spell) {
            case TIDAL_BURST -> XuanyuanLongguiEntity.AnimationTrack.CAST_TIDAL_BURST;
            case MOUNTAIN_SEAL -> XuanyuanLongguiEntity.AnimationTrack.CAST_MOUNTAIN_SEAL;
            case JADE_LANCES -> XuanyuanLongguiEntity.AnimationTrack.CAST_JADE_LANCES;
            default -> null;
        };
    }

    private void tickChannel() {
        channelElapsed++;
        channelTicks--;
        entity.lockMovement();
        // A clip with durationTicks N ends on its N-th channel tick, with channelElapsed at N just
        // before finishChannel resets it.
        if (channelTicks <= 0) {
            finishChannel();
        }
    }

    private void finishChannel() {
        channel = null;
        channelSpell = null;
        channelTicks = 0;
        channelElapsed = 0;
        if (entity.m_6084_()) {
            entity.refreshLocomotionTrack();
        }
    }

    /** Reaction flinch: wins over locomotion, yields to an attack or channel that is mid-flight. */
    void playHurt() {
        // No flinch over an open attack or channel.
        if (activeAttack != null || channel != null || !entity.m_6084_()) {
            return;
        }
        // A running SHELL_GUARD clip is not replaced by a flinch, whereas playShellGuard does
        // replace a running HURT clip.
        if (transientTrack == XuanyuanLongguiEntity.AnimationTrack.SHELL_GUARD && transientTicks > 0) {
            return;
        }
        transientTicks = XuanyuanLongguiEntity.AnimationTrack.HURT.durationTicks();
        transientTrack = XuanyuanLongguiEntity.AnimationTrack.HURT;
        entity.setPrimaryTrack(XuanyuanLongguiEntity.AnimationTrack.HURT);
    }

    void playShellGuard() {
        if (activeAttack != null || channel != null || !entity.m_6084_()) {
            return;
        }
        transientTicks = XuanyuanLongguiEntity.AnimationTrack.SHELL_GUARD.durationTicks();
        transientTrack = XuanyuanLongguiEntity.AnimationTrack.SHELL_GUARD;
        entity.setPrimaryTrack(XuanyuanLongguiEntity.AnimationTrack.SHELL_GUARD);
    }

    void interrupt() {
        // Locomotion is refreshed only when something was playing, so interrupting an idle longgui
        // leaves its track alone.
        boolean hadMotion = activeAttack != null || channel != null || transientTicks > 0;
        if (activeAttack != null) {
            finishAttack();
        }
        if (channel != null) {
            finishChannel();
        }
        transientTicks = 0;
        transientTrack = null;
        if (hadMotion && entity.m_6084_()) {
            entity.refreshLocomotionTrack();
        }
    }

    /** Death always interrupts whatever was playing and enters the DEATH track. */
    void onDeath() {
        // interrupt runs first so its locomotion refresh cannot overwrite the DEATH track.
        interrupt();
        entity.setPrimaryTrack(XuanyuanLongguiEntity.AnimationTrack.DEATH);
    }

    void writeNbt(CompoundTag tag) {
        tag.m_128405_(NBT_BITE_COOLDOWN, biteCooldown);
        tag.m_128405_(NBT_SWEEP_COOLDOWN, sweepCooldown);
        tag.m_128405_(NBT_STOMP_COOLDOWN, stompCooldown);
        tag.m_128405_(NBT_LEAP_COOLDOWN, leapCooldown);
    }

    void readNbt(CompoundTag tag) {
        // Each stored cooldown is clamped to 0 through its maximum: a stored 500 for the sweep
        // reads back as 160, and a negative value as 0.
        biteCooldown = Mth.m_14045_(tag.m_128451_(NBT_BITE_COOLDOWN), 0, BITE_COOLDOWN_TICKS);
        sweepCooldown = Mth.m_14045_(tag.m_128451_(NBT_SWEEP_COOLDOWN), 0, TAIL_SWEEP_COOLDOWN_TICKS);
        stompCooldown = Mth.m_14045_(tag.m_128451_(NBT_STOMP_COOLDOWN), 0, HEAVY_STOMP_COOLDOWN_TICKS);
        leapCooldown = Mth.m_14045_(tag.m_128451_(NBT_LEAP_COOLDOWN), 0, FORWARD_LEAP_COOLDOWN_TICKS);
        // Attacks and channels are never saved, so loading always starts with none open.
        interrupt();
        // On load mid-death, with m_21224_ true or a positive f_20919_, the DEATH track is set
        // with f_20919_ clamped to 0 through 56 as the second argument.
        if (entity.m_21224_() || entity.f_20919_ > 0) {
            entity.setPrimaryTrack(XuanyuanLongguiEntity.AnimationTrack.DEATH,
                Mth.m_14045_(entity.f_20919_, 0, DEATH_DURATION_TICKS));
        }
    }

    /** Snap yaw straight at a target. */
    private void faceTarget(LivingEntity target) {
        Vec3 toward = target.m_20182_().m_82546_(entity.m_20182_());
        // An offset measuring below 1.0E-8 gives no usable heading, so the yaw is left unchanged.
        if (toward.m_165925_() < 1.0E-8) {
            return;
        }
        // Converts the horizontal offset to degrees and subtracts 90 to get the yaw. The same yaw
        // then goes through m_146922_ and into f_20883_ and f_20885_.
        float yaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_) * 180.0 / Math.PI) - 90.0F;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    // --- read side ------------------------------------------------------------------------

    boolean isMovementLocked() {
        // True whenever any clip is open, including a HURT or SHELL_GUARD clip.
        return activeAttack != null || channel != null || transientTicks > 0;
    }

    /** True while an animation drives its own displacement. */
    boolean drivesOwnMotion() {
        // Only the forward leap counts, since tickForwardLeap is the one place this class moves
        // the body.
        return activeAttack == XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP;
    }

    boolean hasActiveAttack() {
        return activeAttack != null;
    }

    boolean isChanneling() {
        return channel != null;
    }

    @Nullable
    Spell channelSpell() {
        return channelSpell;
    }

    int channelElapsed() {
        return channelElapsed;
    }

    int activeAttackTicks() {
        return activeAttackTicks;
    }

    @Nullable
    XuanyuanLongguiEntity.AnimationTrack activeAttack() {
        return activeAttack;
    }

    int biteCooldown() {
        return biteCooldown;
    }

    int tailSweepCooldown() {
        return sweepCooldown;
    }

    int heavyStompCooldown() {
        return stompCooldown;
    }

    int forwardLeapCooldown() {
        return leapCooldown;
    }

    /** Settled (damage-dealing) hits counted by this controller. */
    int settledHits() {
        // Counts damage calls that returned true across all attacks; this class never resets it.
        return settledHits;
    }

    double leapAppliedBlocks() {
        return leapAppliedBlocks;
    }
}
