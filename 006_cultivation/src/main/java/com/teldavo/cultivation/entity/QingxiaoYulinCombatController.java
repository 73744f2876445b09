/*
 * Runs the beast's server-side combat: four cooldown-gated melee and leap attacks, spell channels
 * and short hurt, alert or roar animations, with at most one of these driving the body at a time.
 * The owning entity calls tickServer once per server tick. Each begin method checks its gates,
 * then records the attack and target and switches the animation track. tickAttack then settles
 * damage at the ticks given by the YulinMotionRules timeline and calls finishAttack when the
 * duration is reached. Only the cooldowns and the aerial landing flag are saved to NBT; an attack
 * or channel in progress is dropped on reload.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class QingxiaoYulinCombatController {
    /**
     * Keys for the four persisted cooldowns; the aerial landing flag is saved under an inline key
     * in writeNbt and readNbt.
     */
    private static final String NBT_ANTLER_COOLDOWN = "YulinAntlerCooldown";
    private static final String NBT_STOMP_COOLDOWN = "YulinStompCooldown";
    private static final String NBT_SWEEP_COOLDOWN = "YulinSweepCooldown";
    private static final String NBT_LEAP_COOLDOWN = "YulinLeapCooldown";

    private final QingxiaoYulinEntity entity;

    /**
     * Remaining ticks before each attack may open again, decremented in tickServer. An opening
     * attack sets its own counter from its timeline's cooldownTicks, but the aerial leap uses a
     * fixed value.
     */
    private int antlerCooldown;
    private int stompCooldown;
    private int sweepCooldown;
    private int leapCooldown;

    /**
     * Countdown for a hurt, alert or roar animation. While it is above zero, beginAlert refuses
     * and isMovementLocked reports true.
     */
    private int transientTicks;
    private @Nullable QingxiaoYulinEntity.AnimationTrack transientTrack;

    /**
     * A non-null activeAttack means an attack is running. activeAttackTicks is incremented before
     * use, so the first tickAttack sees 1, and activeAttackLanded keeps each one-shot settle from
     * repeating.
     */
    private @Nullable QingxiaoYulinEntity.AnimationTrack activeAttack;
    private int activeAttackTicks;
    private boolean activeAttackLanded;
    private @Nullable LivingEntity attackTarget;
    /**
     * Counts accepted hits across every attack; it is only incremented here and is read through
     * settledHits().
     */
    private int settledHits;
    /**
     * Entity ids already struck by the current tail sweep, so each victim is hit once across the
     * multi-tick window; cleared when a sweep opens and in finishAttack.
     */
    private final Set<Integer> sweepHits = new HashSet<>();
    /**
     * Ground-leap state: the horizontal direction scaled by distance, the start height for the
     * arc, the last tick whose displacement was applied and the horizontal blocks requested so
     * far.
     */
    private Vec3 leapDirection = Vec3.f_82478_;
    private double leapStartY;
    private int leapAppliedTick;
    private double leapAppliedBlocks;
    /**
     * Aerial-leap state: the origin is fixed at take-off, while the destination is recomputed each
     * tick from the target's current position.
     */
    private boolean aerialLeap;
    private Vec3 aerialOrigin = Vec3.f_82478_;
    private Vec3 aerialDestination = Vec3.f_82478_;
    /**
     * Set on each aerial-leap tick after tick 13. It is cleared when the body touches ground or
     * water, or when consumeAerialLanding reads it, and it is not cleared by finishAttack.
     */
    private boolean aerialLandingProtected;

    /**
     * Spell channel state: channelTicks counts down from the track's duration while channelElapsed
     * counts up from zero.
     */
    private @Nullable QingxiaoYulinEntity.AnimationTrack channel;
    private @Nullable Spell channelSpell;
    private int channelTicks;
    private int channelElapsed;

    QingxiaoYulinCombatController(QingxiaoYulinEntity entity) {
        this.entity = entity;
    }

    void tickServer() {
        // Human form cancels any attack, channel or transient on every tick and skips the
        // countdowns.
        if (entity.humanForm()) { interrupt(); return; }
        // Time stasis returns before the decrements, so cooldowns freeze along with everything
        // else.
        if (TimeStasisHandler.isEntityStopped(entity)) return;
        // Cooldowns keep counting down even while the beast is restrained.
        if (antlerCooldown > 0) antlerCooldown--;
        if (stompCooldown > 0) stompCooldown--;
        if (sweepCooldown > 0) sweepCooldown--;
        if (leapCooldown > 0) leapCooldown--;
        // Restraint is checked after the decrements, so cooldowns run out while the beast is held
        // but nothing else advances.
        if (BeastSpellCaster.isRestrained(entity)) {
            interrupt();
            entity.lockMovement();
            return;
        }
        if (!entity.m_6084_()) return;
        // Touching ground or water ends the aerial landing protection.
        if (entity.m_20096_() || entity.m_20072_()) aerialLandingProtected = false;
        // The three branches are exclusive and the channel is checked first; beginDivineArt ends
        // any running attack before it sets channel.
        if (channel != null) {
            tickChannel();
        } else if (activeAttack != null) {
            tickAttack();
        } else if (transientTicks > 0 && --transientTicks == 0) {
            transientTrack = null;
            if (entity.m_6084_()) entity.refreshLocomotionTrack();
        }
    }

    boolean beginAntlerStrike(@Nullable LivingEntity target) {
        // Reach is tested at opening as well as when the strike lands, so a target that backs off
        // makes the strike miss without cancelling it.
        if (!canOpenAttack(QingxiaoYulinEntity.AnimationTrack.ANTLER_STRIKE, target)
                || antlerCooldown > 0 || !withinAntlerReach(target)) return false;
        openAttack(QingxiaoYulinEntity.AnimationTrack.ANTLER_STRIKE, target, true);
        antlerCooldown = timeline(YulinMotionRules.Attack.ANTLER_STRIKE).cooldownTicks();
        return true;
    }

    boolean beginRearStomp(@Nullable LivingEntity target) {
        // Unlike the antler strike, the stomp has no reach check at opening and does not turn to
        // face the target, because its hit is an arc behind the body.
        if (!canOpenAttack(QingxiaoYulinEntity.AnimationTrack.REAR_STOMP, target)
                || stompCooldown > 0) return false;
        openAttack(QingxiaoYulinEntity.AnimationTrack.REAR_STOMP, target, false);
        stompCooldown = timeline(YulinMotionRules.Attack.REAR_STOMP).cooldownTicks();
        return true;
    }

    boolean beginTailSweep(@Nullable LivingEntity target) {
        if (!canOpenAttack(QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP, target)
                || sweepCooldown > 0) return false;
        openAttack(QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP, target, false);
        sweepCooldown = timeline(YulinMotionRules.Attack.TAIL_SWEEP).cooldownTicks();
        // Clearing here lets a new sweep strike victims of the previous one.
        sweepHits.clear();
        return true;
    }

    boolean beginLongLeap(@Nullable LivingEntity target) {
        if (!canOpenAttack(QingxiaoYulinEntity.AnimationTrack.LONG_LEAP, target)
                || leapCooldown > 0) return false;
        // Target distance decides whether a ground leap is worth starting; the same test is not
        // applied to the aerial leap.
        if (!YulinMotionRules.leapWorthwhile(entity.m_20270_(target))) return false;
        // Horizontal offset to the target, with the Y component zeroed.
        Vec3 flat = target.m_20182_().m_82546_(entity.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // A target almost straight above or below gives no horizontal direction, so the leap is
        // refused.
        if (flat.m_82556_() < 1.0e-6) return false;
        openAttack(QingxiaoYulinEntity.AnimationTrack.LONG_LEAP, target, true);
        leapCooldown = timeline(YulinMotionRules.Attack.LONG_LEAP).cooldownTicks();
        // The unit direction is scaled by min(1, distance / 12). A target 6 blocks away gives
        // length 0.5, and one 20 blocks away gives 1.0. tickLongLeap multiplies this vector by
        // each tick's displacement delta.
        leapDirection = flat.m_82541_().m_82490_(Math.min(1.0, flat.m_82553_() / 12.0));
        // The arc height in tickLongLeap is measured from this Y rather than from the current
        // position.
        leapStartY = entity.m_20186_();
        leapAppliedTick = 0;
        leapAppliedBlocks = 0.0;
        return true;
    }

    /**
     * Opens a leap that follows the target through the air; only allowed when the whole
     * region spanning both bodies is resident.
     */
    boolean beginAerialLeap(@Nullable LivingEntity target) {
        if (entity.humanForm() || leapCooldown > 0) return false;
        if (!canOpenAttack(QingxiaoYulinEntity.AnimationTrack.LONG_LEAP, target)) return false;
        if (!YulinAerialLeapRules.worthwhile(entity, target)) return false;
        if (!(entity.m_9236_() instanceof ServerLevel server)) return false;
        // The residency test covers the union of both bounding boxes, grown by 2.25 blocks up and
        // down, so the whole flight region must be resident before take-off.
        if (!YulinAerialLeapRules.resident(server, entity.m_20191_()
                .m_82367_(target.m_20191_()).m_82377_(0.0, 2.25, 0.0))) return false;
        openAttack(QingxiaoYulinEntity.AnimationTrack.LONG_LEAP, target, true);
        aerialLeap = true;
        aerialOrigin = entity.m_20182_();
        aerialDestination = target.m_20182_();
        // A fixed 60-tick cooldown, rather than the long leap timeline's cooldownTicks.
        leapCooldown = 60;
        return true;
    }

    /**
     * Short local alias for YulinMotionRules.timeline.
     */
    private static YulinMotionRules.Timeline timeline(YulinMotionRules.Attack attack) {
        return YulinMotionRules.timeline(attack);
    }

    private boolean canOpenAttack(
            @Nullable QingxiaoYulinEntity.AnimationTrack track,
            @Nullable LivingEntity target
    ) {
        // Refuses while another attack or a channel is running. The beast's realm ordinal must
        // reach the track's gate: an antler strike needs GOLDEN_CORE or later, and a tail sweep
        // needs NASCENT_SOUL or later.
        return !entity.m_9236_().f_46443_ && entity.m_6084_() && !entity.m_6162_()
                && entity.isValidThreat(target)
                && activeAttack == null && channel == null
                && entity.getRealm().ordinal() >= physicalRealmGate(track).ordinal()
                && !BeastSpellCaster.isRestrained(entity)
                && !TimeStasisHandler.isEntityStopped(entity);
    }

    private void openAttack(
            QingxiaoYulinEntity.AnimationTrack track,
            LivingEntity target,
            boolean turnToFace
    ) {
        // openAttack resets per-attack state and cancels any transient animation, so the attack
        // track replaces a hurt or alert at once.
        entity.m_6710_(target);
        attackTarget = target;
        activeAttack = track;
        activeAttackTicks = 0;
        activeAttackLanded = false;
        transientTicks = 0;
        transientTrack = null;
        if (turnToFace) faceTarget(target);
        entity.setPrimaryTrack(track);
    }

    private void tickAttack() {
        // Incremented first, so all window and duration checks below compare against the current
        // 1-based tick.
        activeAttackTicks++;
        var track = activeAttack;
        var attack = attackOf(track);
        // A track with no matching Attack ends immediately rather than running without a timeline.
        if (attack == null) { finishAttack(); return; }
        YulinMotionRules.Timeline row = timeline(attack);
        switch (attack) {
            case ANTLER_STRIKE -> {
                if (activeAttackTicks == row.windowStart() && !activeAttackLanded) {
                    activeAttackLanded = true;
                    settleAntlerStrike(row);
                }
            }
            case REAR_STOMP -> {
                // The stomp settles once at windowStart across a 60-degree half arc (120 degrees
                // in all). When the window spans several ticks, a sound follows at windowEnd.
                if (activeAttackTicks == row.windowStart() && !activeAttackLanded) {
                    activeAttackLanded = true;
                    settleRearArc(row, 60.0, true);
                } else if (activeAttackTicks == row.windowEnd()
                        && row.windowEnd() != row.windowStart()) {
                    entity.m_5496_(SoundEvents.f_12036_, 1.0F, 0.6F);
                }
            }
            case TAIL_SWEEP -> {
                // The sweep settles on every tick inside the window with a 125-degree half arc;
                // sweepHits prevents repeat hits within one sweep.
                if (row.inWindow(activeAttackTicks)) {
                    settleRearArc(row, 125.0, false);
                }
            }
            case LONG_LEAP -> {
                // Leap movement stops after tick 35, and the remaining ticks up to durationTicks
                // only play out the animation.
                if (activeAttackTicks <= 35) {
                    if (aerialLeap) tickAerialLeap(row);
                    else tickLongLeap(row);
                }
            }
        }
        // The finish check runs after the settle, so a window ending on the last tick still lands.
        if (activeAttackTicks >= row.durationTicks()) finishAttack();
    }

    private boolean withinAntlerReach(@Nullable LivingEntity target) {
        if (target == null) return false;
        // Measures from the beast's position to the nearest point of the target's box, so large
        // targets are reachable from farther away.
        return QingxiaoYulinDivineArts.distanceToBody(
                target.m_20191_(), entity.m_20182_())
                <= timeline(YulinMotionRules.Attack.ANTLER_STRIKE).reach();
    }

    private void settleAntlerStrike(YulinMotionRules.Timeline row) {
        // A target that is gone or no longer a valid threat makes the strike whiff, but the
        // animation runs to its end.
        if (attackTarget == null || !entity.isValidThreat(attackTarget)) return;
        // Reach is checked again when the strike lands, not only when it was opened.
        if (!withinAntlerReach(attackTarget)) return;
        float damage = attackDamage((float) row.damageMultiplier());
        attackTarget.f_19802_ = 0;
        // The hit count and knockback apply only when the damage call returns true.
        if (attackTarget.m_6469_(BeastStrikeKinds.mobStrike(entity, false), damage)) {
            settledHits++;
            entity.m_5496_(SoundEvents.f_11668_, 0.35F, 1.4F);
            knockAway(attackTarget, row.knockback());
        }
    }

    private void settleRearArc(
            YulinMotionRules.Timeline row,
            double halfArcDegrees,
            boolean once
    ) {
        if (!(entity.m_9236_() instanceof ServerLevel server)) return;
        float damage = attackDamage((float) row.damageMultiplier());
        float yaw = entity.m_146908_();
        Vec3 centre = entity.m_20191_().m_82399_();
        double reach = row.reach();
        // Candidates come from the beast's box grown by reach. They are then filtered by
        // rearArcHits on the horizontal offset between box centres relative to the current yaw,
        // then by the threat test. With once set, the stomp ignores sweepHits.
        for (LivingEntity victim : server.m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(reach), candidate -> (once
                        || !sweepHits.contains(candidate.m_19879_()))
                && YulinMotionRules.rearArcHits(
                candidate.m_20191_().m_82399_().f_82479_ - centre.f_82479_,
                candidate.m_20191_().m_82399_().f_82481_ - centre.f_82481_,
                yaw,
                reach,
                halfArcDegrees) && entity.isValidThreat(candidate))) {
            // The id is recorded before damage, so a victim whose hit is refused is still not
            // retried during this sweep.
            if (!once) sweepHits.add(victim.m_19879_());
            victim.f_19802_ = 0;
            if (!victim.m_6469_(BeastStrikeKinds.mobStrike(entity, true), damage)) continue;
            settledHits++;
            knockAway(victim, row.knockback());
        }
        // Only the one-shot stomp plays this sound; the sweep is silent on each tick.
        if (once) entity.m_5496_(SoundEvents.f_12361_, 1.2F, 0.75F);
    }

    private void tickLongLeap(YulinMotionRules.Timeline row) {
        if (!(entity.m_9236_() instanceof ServerLevel server)) return;
        if (attackTarget != null && attackTarget.m_6084_()) faceTarget(attackTarget);
        // Displacement is taken between the last applied tick and the current one, and
        // leapAppliedTick only moves forward, so each stretch of the curve is applied once.
        double delta = YulinMotionRules.leapDisplacementDelta(
                leapAppliedTick, activeAttackTicks);
        leapAppliedTick = Math.max(leapAppliedTick, activeAttackTicks);
        // Adds the requested horizontal distance, not the distance actually travelled when the
        // step is blocked.
        leapAppliedBlocks += delta * leapDirection.m_82553_();
        // The target height is absolute, start Y plus the arc at this tick, so the vertical step
        // corrects any drift from earlier blocked ticks.
        double desiredY = leapStartY + YulinMotionRules.leapHeight(activeAttackTicks);
        Vec3 desired = clampLeapStep(new Vec3(leapDirection.f_82479_ * delta,
                desiredY - entity.m_20186_(), leapDirection.f_82481_ * delta));
        // The full step is taken only when m_45756_ accepts the box shifted by the step; otherwise
        // only the vertical part is tried.
        if (desired.m_82556_() > 1.0e-10
                && server.m_45756_(entity, entity.m_20191_().m_82383_(desired))) {
            entity.m_6478_(MoverType.SELF, desired);
        } else if (Math.abs(desired.f_82480_) > 1.0e-10) {
            // When the full step is blocked, still follow the vertical arc.
            entity.m_6478_(MoverType.SELF, new Vec3(0.0, desired.f_82480_, 0.0));
        }
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        // Lands once at tick 35, the last tick the leap window moves the body, and strikes
        // everything within the timeline's reach.
        if (activeAttackTicks == 35 && !activeAttackLanded) {
            activeAttackLanded = true;
            entity.m_5496_(SoundEvents.f_11913_, 0.45F, 1.1F);
            settleLandingRadius(server, row);
        }
    }

    private void tickAerialLeap(YulinMotionRules.Timeline row) {
        // Ends the whole attack if the level is not a ServerLevel or the target stops being a
        // valid threat mid-flight.
        if (!(entity.m_9236_() instanceof ServerLevel server)
                || !entity.isValidThreat(attackTarget)) { finishAttack(); return; }
        faceTarget(attackTarget);
        // The aim is recomputed every tick from the fixed origin to the target's current position,
        // so the flight bends toward a moving target.
        Vec3 aim = attackTarget.m_20182_().m_82546_(aerialOrigin);
        // The destination is kept within 64 blocks of the origin.
        if (aim.m_82556_() > 64.0 * 64.0) aim = aim.m_82541_().m_82490_(64.0);
        aerialDestination = aerialOrigin.m_82549_(aim);
        Vec3 step = YulinAerialLeapRules.step(aerialOrigin, aerialDestination,
                entity.m_20182_(), activeAttackTicks);
        if (!YulinAerialLeapRules.resident(server, entity.m_20191_().m_82369_(step))) {
            // The path would reach into non-resident chunks: end the leap here.
            finishAttack(); return;
        }
        entity.m_6478_(MoverType.SELF, step);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        // After tick 13 the landing is marked as protected on each tick. The single hit needs the
        // body within reach of the target's centre, the whole ray between the two m_146892_ points
        // resident, and a block clip along that ray that misses.
        if (activeAttackTicks > 13) {
            aerialLandingProtected = true;
            if (!activeAttackLanded
                    && QingxiaoYulinDivineArts.distanceToBody(entity.m_20191_(),
                    attackTarget.m_20191_().m_82399_()) <= row.reach()
                    && ChunkResidency.residentRayPrefixEnd(server, entity.m_146892_(),
                    attackTarget.m_146892_()).equals(attackTarget.m_146892_())
                    && ChunkResidency.residentClip(server, entity.m_146892_(),
                    attackTarget.m_146892_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity).m_6662_() == HitResult.Type.MISS) {
                activeAttackLanded = true;
                attackTarget.f_19802_ = 0;
                if (attackTarget.m_6469_(BeastStrikeKinds.mobStrike(entity, true),
                        attackDamage((float) row.damageMultiplier()))) {
                    settledHits++;
                    entity.m_5496_(SoundEvents.f_12314_, 0.8F, 0.8F);
                    knockAway(attackTarget, row.knockback());
                }
            }
        }
    }

    /** Returns and clears whether the landing of the last aerial leap is protected. */
    boolean consumeAerialLanding() {
        // Read-then-clear, so only the first caller after a protected landing sees true.
        boolean protectedLanding = aerialLandingProtected;
        aerialLandingProtected = false;
        return protectedLanding;
    }

    /** Bounds each axis of a single leap step to 1.2 blocks. */
    static Vec3 clampLeapStep(Vec3 desired) {
        // Each axis is clamped on its own: (2.0, -0.5, 1.5) becomes (1.2, -0.5, 1.2), so a
        // diagonal step can reach about 2.08 blocks.
        double max = 1.20;
        return new Vec3(Mth.m_14008_(desired.f_82479_, -max, max),
                Mth.m_14008_(desired.f_82480_, -max, max),
                Mth.m_14008_(desired.f_82481_, -max, max));
    }

    private void settleLandingRadius(ServerLevel server, YulinMotionRules.Timeline row) {
        float damage = attackDamage((float) row.damageMultiplier());
        AABB body = entity.m_20191_();
        double radius = row.reach();
        // The grown box is only a coarse query. The distance from the beast's box to each
        // candidate's centre must be within radius, which drops candidates in the box's corners.
        for (LivingEntity victim : server.m_6443_(LivingEntity.class,
                body.m_82400_(radius), candidate -> QingxiaoYulinDivineArts.distanceToBody(
                        body, candidate.m_20191_().m_82399_()) <= radius
                        && entity.isValidThreat(candidate))) {
            victim.f_19802_ = 0;
            if (!victim.m_6469_(BeastStrikeKinds.mobStrike(entity, true), damage)) continue;
            settledHits++;
            knockAway(victim, row.knockback());
        }
    }

    private void knockAway(LivingEntity victim, double knockback) {
        // Zero or negative knockback skips the push, as does immunity to forced movement.
        if (knockback <= 0.0) return;
        if (DharmaBodyControlImmunityHandler.isImmune(victim,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, entity))
            return;
        Vec3 away = victim.m_20182_().m_82546_(entity.m_20182_());
        // The push direction comes from the negated horizontal offset from beast to victim.
        victim.m_147240_((float) knockback, -away.f_82479_, -away.f_82481_);
    }

    private float attackDamage(float multiplier) {
        // The attribute is scaled by the timeline multiplier and the flat bonus is added unscaled:
        // attribute 10, multiplier 1.5 and bonus 2 give 17.
        return (float) entity.m_21133_(Attributes.f_22281_) * multiplier
                + entity.beastAttackBonus();
    }

    /**
     * Resets per-attack state but leaves cooldowns, leapStartY, leapAppliedBlocks and
     * aerialLandingProtected untouched, so the landing flag outlives the leap.
     */
    private void finishAttack() {
        activeAttack = null;
        attackTarget = null;
        activeAttackTicks = 0;
        sweepHits.clear();
        leapDirection = Vec3.f_82478_;
        leapAppliedTick = 0;
        aerialLeap = false;
        aerialOrigin = Vec3.f_82478_;
        aerialDestination = Vec3.f_82478_;
        if (entity.m_6084_()) entity.refreshLocomotionTrack();
    }

    boolean beginDivineArt(Spell spell) {
        // Channels skip the realm gate and need no target. Unlike attacks, a channel replaces a
        // running attack instead of being refused by it.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || channel != null
                || BeastSpellCaster.isRestrained(entity)
                || TimeStasisHandler.isEntityStopped(entity)) return false;
        QingxiaoYulinEntity.AnimationTrack track = channelTrackFor(spell);
        if (track == null) return false;
        if (activeAttack != null) finishAttack();
        transientTicks = 0;
        transientTrack = null;
        channel = track;
        channelSpell = spell;
        // The channel lasts exactly its track's durationTicks.
        channelTicks = track.durationTicks();
        channelElapsed = 0;
        entity.setPrimaryTrack(track);
        entity.lockMovement();
        return true;
    }

    /**
     * Three spells share the QI_CAST track; any other spell, or null, maps to null and
     * beginDivineArt rejects it.
     */
    static @Nullable QingxiaoYulinEntity.AnimationTrack channelTrackFor(@Nullable Spell spell) {
        if (spell == null) return null;
        return switch (spell) {
            case QINGXIAO_HOWL, YULIN_HALO, TAYUN_QUAKE ->
                    QingxiaoYulinEntity.AnimationTrack.QI_CAST;
            default -> null;
        };
    }

    /**
     * Movement is locked again on every tick. A 20-tick track finishes on the twentieth call, when
     * channelTicks reaches zero.
     */
    private void tickChannel() {
        channelElapsed++;
        channelTicks--;
        entity.lockMovement();
        if (channelTicks <= 0) finishChannel();
    }

    private void finishChannel() {
        channel = null;
        channelSpell = null;
        channelTicks = 0;
        channelElapsed = 0;
        if (entity.m_6084_()) entity.refreshLocomotionTrack();
    }

    void playHurt() {
        // A hurt is ignored during an attack or channel, but it restarts the transient even over a
        // running alert or roar.
        if (activeAttack != null || channel != null || !entity.m_6084_()) return;
        transientTicks = QingxiaoYulinEntity.AnimationTrack.HURT.durationTicks();
        transientTrack = QingxiaoYulinEntity.AnimationTrack.HURT;
        entity.setPrimaryTrack(QingxiaoYulinEntity.AnimationTrack.HURT);
    }

    boolean beginAlert(boolean roar) {
        // Unlike playHurt, an alert never overrides a transient already running, including a hurt.
        if (activeAttack != null || channel != null || transientTicks > 0
                || !entity.m_6084_()) return false;
        QingxiaoYulinEntity.AnimationTrack track = roar
                ? QingxiaoYulinEntity.AnimationTrack.ROAR
                : QingxiaoYulinEntity.AnimationTrack.ALERT;
        transientTicks = track.durationTicks();
        transientTrack = track;
        entity.setPrimaryTrack(track);
        entity.m_5496_(roar
                ? SoundEvents.f_12363_ : SoundEvents.f_11972_,
                roar ? 1.1F : 0.7F, roar ? 1.25F : 1.0F);
        return true;
    }

    void interrupt() {
        // The extra refresh happens only when something was running, so an idle call leaves the
        // current track alone.
        boolean hadState = activeAttack != null || channel != null || transientTicks > 0;
        if (activeAttack != null) finishAttack();
        if (channel != null) finishChannel();
        transientTicks = 0;
        transientTrack = null;
        if (hadState && entity.m_6084_()) entity.refreshLocomotionTrack();
    }

    void onDeath() {
        // Interrupt first, so its locomotion refresh cannot replace the death track set next.
        interrupt();
        entity.setPrimaryTrack(QingxiaoYulinEntity.AnimationTrack.DEATH);
    }

    /**
     * Running attacks and channels are not saved; a reload starts the beast idle.
     */
    void writeNbt(CompoundTag tag) {
        tag.m_128405_(NBT_ANTLER_COOLDOWN, antlerCooldown);
        tag.m_128405_(NBT_STOMP_COOLDOWN, stompCooldown);
        tag.m_128405_(NBT_SWEEP_COOLDOWN, sweepCooldown);
        tag.m_128405_(NBT_LEAP_COOLDOWN, leapCooldown);
        tag.m_128379_("YulinAerialLandingProtected", aerialLandingProtected);
    }

    void readNbt(CompoundTag tag) {
        // Each saved cooldown is clamped to 0 up to its timeline's cooldownTicks, so a negative or
        // oversized value is brought back into range.
        antlerCooldown = Mth.m_14045_(tag.m_128451_(NBT_ANTLER_COOLDOWN), 0,
                timeline(YulinMotionRules.Attack.ANTLER_STRIKE).cooldownTicks());
        stompCooldown = Mth.m_14045_(tag.m_128451_(NBT_STOMP_COOLDOWN), 0,
                timeline(YulinMotionRules.Attack.REAR_STOMP).cooldownTicks());
        sweepCooldown = Mth.m_14045_(tag.m_128451_(NBT_SWEEP_COOLDOWN), 0,
                timeline(YulinMotionRules.Attack.TAIL_SWEEP).cooldownTicks());
        leapCooldown = Mth.m_14045_(tag.m_128451_(NBT_LEAP_COOLDOWN), 0,
                timeline(YulinMotionRules.Attack.LONG_LEAP).cooldownTicks());
        // Drops any in-progress state before the flag is restored.
        interrupt();
        aerialLandingProtected = tag.m_128471_("YulinAerialLandingProtected");
        if (entity.m_21224_() || entity.f_20919_ > 0) {
            // Resume the death animation at the recorded death tick, capped at 36.
            entity.setPrimaryTrack(QingxiaoYulinEntity.AnimationTrack.DEATH,
                    Mth.m_14045_(entity.f_20919_, 0, 36));
        }
    }

    private void faceTarget(LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_());
        // A target at almost the same horizontal position leaves the facing unchanged.
        if (direction.m_165925_() < 1.0e-8) return;
        // The angle from m_14136_ of the z and x offsets is converted from radians to degrees and
        // shifted by 90.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 180.0 / Math.PI) - 90.0F;
        // Body and head angles are set to the same yaw so the whole model snaps to face the
        // target.
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    boolean isMovementLocked() {
        // A long leap, ground or aerial, locks movement only through tick 35; after that its
        // recovery ticks leave movement free unless a channel or transient is running.
        if (activeAttack == QingxiaoYulinEntity.AnimationTrack.LONG_LEAP) {
            return channel != null || transientTicks > 0 || inLeapWindow();
        }
        return activeAttack != null || channel != null || transientTicks > 0;
    }

    boolean drivesOwnMotion() {
        // While this is true the leap code moves the body itself.
        return activeAttack == QingxiaoYulinEntity.AnimationTrack.LONG_LEAP && inLeapWindow();
    }

    private boolean inLeapWindow() {
        // The leap moves the body from take-off through the landing tick (35).
        return activeAttackTicks <= 35;
    }

    /**
     * Read-only views of the controller state for the entity.
     */
    boolean hasActiveAttack() { return activeAttack != null; }
    boolean isChanneling() { return channel != null; }
    @Nullable Spell channelSpell() { return channelSpell; }
    int channelElapsed() { return channelElapsed; }
    int activeAttackTicks() { return activeAttackTicks; }
    @Nullable QingxiaoYulinEntity.AnimationTrack activeAttack() { return activeAttack; }
    @Nullable QingxiaoYulinEntity.AnimationTrack transientTrack() { return transientTrack; }
    int antlerCooldown() { return antlerCooldown; }
    int rearStompCooldown() { return stompCooldown; }
    int tailSweepCooldown() { return sweepCooldown; }
    int longLeapCooldown() { return leapCooldown; }
    int settledHits() { return settledHits; }
    double leapAppliedBlocks() { return leapAppliedBlocks; }

    // Minimum realm required before each physical attack may be opened.
    public static Realm physicalRealmGate(
            @Nullable QingxiaoYulinEntity.AnimationTrack track
    ) {
        // A null track or any non-attack track needs only SOUL_FORMATION.
        if (track == null) return Realm.SOUL_FORMATION;
        return switch (track) {
            case ANTLER_STRIKE, LONG_LEAP -> Realm.GOLDEN_CORE;
            case REAR_STOMP, TAIL_SWEEP -> Realm.NASCENT_SOUL;
            default -> Realm.SOUL_FORMATION;
        };
    }

    /**
     * Maps an animation track to its attack; tickAttack ends any attack whose track maps to null.
     */
    public static @Nullable YulinMotionRules.Attack attackOf(
            @Nullable QingxiaoYulinEntity.AnimationTrack track
    ) {
        if (track == null) return null;
        return switch (track) {
            case ANTLER_STRIKE -> YulinMotionRules.Attack.ANTLER_STRIKE;
            case REAR_STOMP -> YulinMotionRules.Attack.REAR_STOMP;
            case TAIL_SWEEP -> YulinMotionRules.Attack.TAIL_SWEEP;
            case LONG_LEAP -> YulinMotionRules.Attack.LONG_LEAP;
            default -> null;
        };
    }

    /**
     * Inverse of attackOf. The switch expression has no default, so Attack has exactly these four
     * constants.
     */
    public static QingxiaoYulinEntity.AnimationTrack trackOf(YulinMotionRules.Attack attack) {
        return switch (attack) {
            case ANTLER_STRIKE -> QingxiaoYulinEntity.AnimationTrack.ANTLER_STRIKE;
            case REAR_STOMP -> QingxiaoYulinEntity.AnimationTrack.REAR_STOMP;
            case TAIL_SWEEP -> QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP;
            case LONG_LEAP -> QingxiaoYulinEntity.AnimationTrack.LONG_LEAP;
        };
    }
}
