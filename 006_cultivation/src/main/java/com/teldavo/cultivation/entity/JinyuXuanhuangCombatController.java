/*
 * Runs the beast's three melee attacks, its two movement-locking spell channels and the attack
 * cooldowns, advanced by one tickServer call per server tick. Callers open work with the begin
 * methods. Peck, talon dive and spiral ram share one set of active-attack fields and one tick
 * counter, and peckActive tells the peck apart from the dive because both play the TALON_DIVE
 * track. Each tick, tickServer counts the cooldowns down and then advances the channel, else the
 * attack, else the hurt flinch. Only the cooldowns are written to NBT, and readNbt discards any
 * attack or channel that was in flight.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Attacks, divine-art channels and cooldowns for {@link JinyuXuanhuangEntity}.
 *
 * <p>The controller asks the entity for a primary animation track for each
 * attack, channel, hurt flinch and death. Talon dive and spiral ram are flown
 * by the controller itself, with every step clamped under the hard altitude
 * ceiling from {@link PhoenixAltitudeRules}.</p>
 *
 * <p>Damage rolls go through {@link #attackDamage(float)}, which adds the
 * beast's attack bonus, and always settle via
 * {@link BeastStrikeKinds#mobStrike}.</p>
 */
final class JinyuXuanhuangCombatController {
    /**
     * Peck timing is a 14-tick window with one hit check on tick 7. The 2.6 reach is tested both
     * when the peck opens and again at the hit tick.
     */
    static final int PECK_DURATION_TICKS = 14;
    static final int PECK_HIT_TICK = 7;
    static final double PECK_REACH = 2.6D;
    static final int PECK_COOLDOWN_TICKS = 22;

    /**
     * The talon dive homes downward on ticks 1 to 22, strikes once on tick 22 and climbs for the
     * remaining 22 ticks. It can only open when the target is between 3 and 24 blocks away.
     */
    static final int TALON_DIVE_DURATION_TICKS = 44;
    static final int TALON_DIVE_HIT_TICK = 22;
    static final double TALON_DIVE_RADIUS = 1.8D;
    static final float TALON_DIVE_DAMAGE_MULTIPLIER = 1.6F;
    static final int TALON_DIVE_COOLDOWN_TICKS = 120;
    static final double TALON_DIVE_MIN_DISTANCE = 3.0D;
    static final double TALON_DIVE_MAX_DISTANCE = 24.0D;
    static final double TALON_DIVE_KNOCKBACK = 0.8D;

    /**
     * The spiral ram sweeps its path radius on every tick from SPRINT_START_TICK through the
     * contact tick. It can only open when the target is between 4 and 7.5 blocks away.
     */
    static final int SPIRAL_RAM_DURATION_TICKS = 60;
    static final int SPIRAL_RAM_CONTACT_TICK = JinyuXuanhuangSpiralRamMotion.CONTACT_TICK;
    static final float SPIRAL_RAM_DAMAGE_MULTIPLIER = 2.4F;
    static final double SPIRAL_RAM_PATH_RADIUS = 1.6D;
    static final double SPIRAL_RAM_KNOCKBACK = 1.45D;
    static final int SPIRAL_RAM_COOLDOWN_TICKS = 140;
    static final double SPIRAL_RAM_MIN_DISTANCE = 4.0D;
    static final double SPIRAL_RAM_REACH = 7.5D;
    static final double SPIRAL_RAM_MAX_DISTANCE = 7.5D;

    /**
     * Upper bound for the death-track offset that readNbt restores after loading.
     */
    static final int DEATH_DURATION_TICKS = 48;

    /**
     * Only these three cooldowns persist. Attack and channel progress are never saved.
     */
    private static final String NBT_PECK_COOLDOWN = "JinyuPeckCooldown";
    private static final String NBT_TALON_COOLDOWN = "JinyuTalonCooldown";
    private static final String NBT_SPIRAL_COOLDOWN = "JinyuSpiralCooldown";

    private final JinyuXuanhuangEntity entity;
    private int peckCooldown;
    private int talonCooldown;
    private int spiralCooldown;
    /**
     * Ticks left on the hurt flinch, and 0 otherwise. Reaching 0 in tickServer hands the body back
     * to its locomotion track.
     */
    private int transientTicks;

    @Nullable
    private JinyuXuanhuangEntity.AnimationTrack activeAttack;
    /**
     * Set to 0 when an attack opens and incremented before the per-kind tick, so the first tick of
     * an attack sees 1.
     */
    private int activeAttackTicks;
    /**
     * Keeps the single-strike attacks (peck and talon dive) from settling more than once.
     */
    private boolean activeAttackLanded;
    @Nullable
    private LivingEntity attackTarget;
    /**
     * Grows over the controller's lifetime and is never reset here.
     */
    private int settledHits;
    /** Dive start (spiral ram: the origin of its path). */
    private Vec3 diveOrigin = Vec3.f_82478_;
    /** Talon dive: the aim point at takeoff; homing then tracks the live target. */
    private Vec3 diveDestination = Vec3.f_82478_;
    /**
     * Both are fixed when a spiral ram opens and are passed, together with the tick count, to the
     * path displacement on every tick.
     */
    private Vec3 spiralEntry = Vec3.f_82478_;
    private Vec3 spiralDirection = Vec3.f_82478_;
    /** Entity ids a spiral ram has already hit during this pass. */
    private final Set<Integer> spiralHits = new HashSet<>();

    @Nullable
    private JinyuXuanhuangEntity.AnimationTrack channel;
    @Nullable
    private Spell channelSpell;
    /**
     * channelTicks counts down from the track's duration while channelElapsed counts up. Both
     * return to 0 when the channel finishes.
     */
    private int channelTicks;
    private int channelElapsed;

    JinyuXuanhuangCombatController(JinyuXuanhuangEntity entity) {
        this.entity = entity;
    }

    // ----- server tick -------------------------------------------------

    void tickServer() {
        // Human form cancels combat on every tick and returns before the cooldown countdown, so
        // cooldowns freeze while the beast is in human form.
        if (entity.humanForm()) {
            interrupt();
            return;
        }
        // Stasis returns without interrupting anything, so an attack or channel resumes at the
        // same tick and the cooldowns stay frozen.
        if (TimeStasisHandler.isEntityStopped(entity)) {
            return;
        }
        // Cooldowns keep counting during attacks and channels. For example, the talon's 120 ticks
        // include its own 44-tick flight, so it is ready again 76 ticks after the dive ends.
        if (peckCooldown > 0) {
            peckCooldown--;
        }
        if (talonCooldown > 0) {
            talonCooldown--;
        }
        if (spiralCooldown > 0) {
            spiralCooldown--;
        }

        // Restraint still lets cooldowns tick, but it cancels any attack and re-locks movement on
        // every restrained tick.
        if (BeastSpellCaster.isRestrained(entity)) {
            interrupt();
            entity.lockMovement();
            return;
        }

        if (!entity.m_6084_()) {
            return;
        }
        // The channel takes precedence over an attack. beginDivineArt ends any attack before it
        // opens a channel.
        if (channel != null) {
            tickChannel();
            return;
        }
        if (activeAttack != null) {
            tickAttack();
            return;
        }
        // The flinch countdown runs only when no attack or channel is active. A flinch of N ticks
        // restores locomotion on its Nth idle tick, and only if the beast is still alive.
        if (transientTicks > 0) {
            transientTicks--;
            if (transientTicks == 0 && entity.m_6084_()) {
                entity.refreshLocomotionTrack();
            }
        }
    }

    // ----- attacks -----------------------------------------------------

    /** Peck: a short strike, valid only inside melee reach. */
    boolean beginPeck(@Nullable LivingEntity target) {
        if (!canOpenAttack(target) || peckCooldown > 0) {
            return false;
        }
        if (!BeastPlayerAttackRules.withinReach(entity, target, PECK_REACH)) {
            return false;
        }
        // The peck reuses the TALON_DIVE track. Setting peckActive routes each tick to
        // tickPeckHit, and it also makes drivesOwnMotion report false, so the peck flies nothing.
        openAttack(JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE, target, PECK_DURATION_TICKS);
        // openAttack never sets cooldowns, so each begin method sets its own after opening.
        this.peckCooldown = PECK_COOLDOWN_TICKS;
        this.peckActive = true;
        return true;
    }

    /** Talon dive: swoop onto the target, then climb back to hover height. */
    boolean beginTalonDive(@Nullable LivingEntity target) {
        // Rejecting targets above the ceiling keeps the controller from diving at points that
        // moveFlying's height clamp would never let it reach.
        if (!canOpenAttack(target) || talonCooldown > 0 || aboveCeiling(target)) {
            return false;
        }
        // For example, a target 2.5 blocks away is rejected as too close, and one 10 blocks away
        // is accepted.
        double distance = entity.m_20270_(target);
        if (distance < TALON_DIVE_MIN_DISTANCE || distance > TALON_DIVE_MAX_DISTANCE) {
            return false;
        }
        openAttack(JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE, target, TALON_DIVE_DURATION_TICKS);
        // This has to be cleared explicitly because openAttack does not touch peckActive, and a
        // stale true would turn the dive into a peck.
        this.peckActive = false;
        this.talonCooldown = TALON_DIVE_COOLDOWN_TICKS;
        this.diveOrigin = entity.m_20182_();
        // This is only the takeoff aim. tickTalonDive recomputes it every tick while the target is
        // alive.
        this.diveDestination = diveAim(target);
        return true;
    }

    /** Spiral ram: a spiralling flying charge toward the target's position at the start. */
    boolean beginSpiralRam(@Nullable LivingEntity target) {
        if (!canOpenAttack(target) || spiralCooldown > 0 || aboveCeiling(target)) {
            return false;
        }
        double distance = entity.m_20270_(target);
        if (distance < SPIRAL_RAM_MIN_DISTANCE || distance > SPIRAL_RAM_MAX_DISTANCE) {
            return false;
        }
        // The charge heads from the phoenix's position toward the target's box centre. A near-zero
        // offset cannot be normalised, so the ram is refused.
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(entity.m_20182_());
        if (direction.m_82556_() < 1.0E-6D) {
            return false;
        }
        openAttack(JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM, target, SPIRAL_RAM_DURATION_TICKS);
        this.peckActive = false;
        this.spiralCooldown = SPIRAL_RAM_COOLDOWN_TICKS;
        this.spiralDirection = direction.m_82541_();
        // The entry direction is derived from the charge direction and the beast's current look
        // vector.
        this.spiralEntry = JinyuXuanhuangSpiralRamMotion.entryDirection(spiralDirection, entity.m_20154_());
        // For the ram, diveOrigin is the fixed path origin. Each tick's desired position is this
        // origin plus the displacement for that tick.
        this.diveOrigin = entity.m_20182_();
        // A fresh pass may hit every body again.
        this.spiralHits.clear();
        return true;
    }

    /**
     * Whether {@code target} is above the altitude ceiling measured from the
     * ground under the phoenix.
     */
    private boolean aboveCeiling(@Nullable LivingEntity target) {
        // A null target yields false here, leaving the null rejection to canOpenAttack.
        return target != null && PhoenixAltitudeRules.isAboveCeiling(entity.groundY(), target.m_20186_());
    }

    private boolean peckActive;

    private boolean canOpenAttack(@Nullable LivingEntity target) {
        // Every condition must hold. It refuses on the client side, while an attack or channel is
        // already open, and while the beast is restrained or stopped.
        return !entity.m_9236_().f_46443_
                && entity.m_6084_()
                && !entity.m_6162_()
                && entity.isValidThreat(target)
                && activeAttack == null
                && channel == null
                && !BeastSpellCaster.isRestrained(entity)
                && !TimeStasisHandler.isEntityStopped(entity);
    }

    /**
     * This is the setup shared by all three attacks. The callers set the cooldown, peckActive and
     * any flight state after it.
     */
    private void openAttack(JinyuXuanhuangEntity.AnimationTrack track, LivingEntity target, int duration) {
        entity.m_6710_(target);
        this.attackTarget = target;
        this.activeAttack = track;
        this.activeAttackTicks = 0;
        this.activeAttackDuration = duration;
        this.activeAttackLanded = false;
        // Opening an attack cuts any hurt flinch short.
        this.transientTicks = 0;
        faceTarget(target);
        entity.setPrimaryTrack(track);
    }

    private int activeAttackDuration;

    /**
     * The per-kind tick runs before the duration check, so the last tick still acts. A peck, for
     * example, runs ticks 1 to 14 and finishes on 14.
     */
    private void tickAttack() {
        activeAttackTicks++;
        JinyuXuanhuangEntity.AnimationTrack track = activeAttack;
        if (track == JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM) {
            tickSpiralRam();
        } else if (peckActive) {
            tickPeckHit();
        } else {
            tickTalonDive();
        }
        if (activeAttackTicks >= activeAttackDuration) {
            finishAttack();
        }
    }

    private void tickPeckHit() {
        // The hit acts only on tick 7. The landed flag is set before the reach and validity
        // checks, so a miss is never retried later in the window.
        if (activeAttackTicks != PECK_HIT_TICK || activeAttackLanded) {
            return;
        }
        activeAttackLanded = true;
        if (!BeastPlayerAttackRules.withinReach(entity, attackTarget, PECK_REACH)) {
            return;
        }
        if (attackTarget == null || !entity.isValidThreat(attackTarget)) {
            return;
        }
        // Plain strength: the attack attribute times 1 plus the beast bonus.
        float damage = attackDamage(1.0F);
        settledHits++;
        // If the hit is refused, no sound plays.
        if (!attackTarget.m_6469_(BeastStrikeKinds.mobStrike(entity, false), damage)) {
            return;
        }
        entity.m_5496_(SoundEvents.f_12192_, 0.7F, 0.8F);
    }

    private void tickTalonDive() {
        if (!(entity.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Homing: the aim and the facing follow the live target. If the target dies, the dive
        // keeps flying toward the last aim.
        if (attackTarget != null && attackTarget.m_6084_()) {
            diveDestination = diveAim(attackTarget);
            faceTarget(attackTarget);
        }
        // The move on tick 22 happens before the strike check below, so the strike is measured
        // from the post-descent position.
        if (activeAttackTicks <= TALON_DIVE_HIT_TICK) {
            // descent: home on the aim point
            Vec3 toward = diveDestination.m_82546_(entity.m_20182_());
            double remaining = toward.m_82553_();
            Vec3 step = JinyuXuanhuangFlightMotion.diveStep(toward, remaining);
            moveFlying(server, step);
        } else {
            // climb back toward hover height
            double rise = PhoenixAltitudeRules.hoverTargetY(entity.groundY(), diveDestination.f_82480_);
            moveFlying(server, JinyuXuanhuangFlightMotion.verticalStep(entity.m_20182_(), rise));
        }
        // The dive strikes a single radius sweep once, with no hit set, using sharp rather than
        // blunt damage.
        if (activeAttackTicks == TALON_DIVE_HIT_TICK && !activeAttackLanded) {
            activeAttackLanded = true;
            settleRadius(server, TALON_DIVE_RADIUS, TALON_DIVE_DAMAGE_MULTIPLIER,
                    TALON_DIVE_KNOCKBACK, null, false);
        }
    }

    private Vec3 diveAim(LivingEntity target) {
        Vec3 center = target.m_20191_().m_82399_();
        // The aim sits at the target's box centre lowered by half of m_20206_, but never below
        // m_20186_. For example, a centre y of 65.0 with a value of 2.0 aims at 64.0, and the aim
        // rises to 64.5 if m_20186_ is 64.5.
        double aimY = Math.max(center.f_82480_ - entity.m_20206_() * 0.5D, target.m_20186_());
        return new Vec3(center.f_82479_, aimY, center.f_82481_);
    }

    private void tickSpiralRam() {
        if (!(entity.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Positions are absolute along a scripted path. Any lag from clamping or a blocked move is
        // made up on later ticks as far as the step clamp allows.
        Vec3 desired = diveOrigin.m_82549_(
                JinyuXuanhuangSpiralRamMotion.displacement(spiralEntry, spiralDirection, activeAttackTicks));
        Vec3 step = desired.m_82546_(entity.m_20182_());
        moveFlying(server, step);

        // The ram sweeps on every tick of the sprint window. spiralHits keeps each body to one hit
        // per pass.
        if (activeAttackTicks >= JinyuXuanhuangSpiralRamMotion.SPRINT_START_TICK
                && activeAttackTicks <= SPIRAL_RAM_CONTACT_TICK) {
            settleRadius(server, SPIRAL_RAM_PATH_RADIUS, SPIRAL_RAM_DAMAGE_MULTIPLIER,
                    SPIRAL_RAM_KNOCKBACK, spiralHits, true);
        }
    }

    /** Distance from a point to a body volume (surface contact, not center). */
    private static double distanceToBody(AABB body, Vec3 point) {
        // Each axis gap is 0 when the point lies within the box's span on that axis. For example,
        // a box spanning x 0 to 1 and a point at x 1.5 give dx 0.5.
        double dx = Math.max(0.0D, Math.max(body.f_82288_ - point.f_82479_, point.f_82479_ - body.f_82291_));
        double dy = Math.max(0.0D, Math.max(body.f_82289_ - point.f_82480_, point.f_82480_ - body.f_82292_));
        double dz = Math.max(0.0D, Math.max(body.f_82290_ - point.f_82481_, point.f_82481_ - body.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void settleRadius(ServerLevel server, double radius, float multiplier, double knockback,
                              @Nullable Set<Integer> alreadyHit, boolean blunt) {
        // Damage is rolled once per sweep and applied equally to every victim.
        float damage = attackDamage(multiplier);
        // contact gate on the distance from each candidate's center to the
        // moving body volume; the inflated box still broadphases the candidates
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(radius),
                candidate -> (alreadyHit == null || !alreadyHit.contains(candidate.m_19879_()))
                        && distanceToBody(entity.m_20191_(), candidate.m_20191_().m_82399_()) <= radius
                        && entity.isValidThreat(candidate))) {
            // A victim is recorded before its hurt call, so a refused hit is still not retried
            // during this pass.
            if (alreadyHit != null) {
                alreadyHit.add(victim.m_19879_());
            }
            // sweep hits bypass the iframe gate; reset it before settling
            victim.f_19802_ = 0;
            if (!victim.m_6469_(BeastStrikeKinds.mobStrike(entity, blunt), damage)) {
                continue;
            }
            settledHits++;
            // Knockback is skipped for victims immune to forced movement. The negated horizontal
            // offset is what gets passed as the direction.
            Vec3 away = victim.m_20182_().m_82546_(entity.m_20182_());
            if (!DharmaBodyControlImmunityHandler.isImmune(victim,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, entity)) {
                victim.m_147240_((float) knockback, -away.f_82479_, -away.f_82481_);
            }
        }
    }

    private float attackDamage(float multiplier) {
        // For example, an attack attribute of 6, a multiplier of 1.6 and a bonus of 2 give 11.6.
        return (float) entity.m_21133_(Attributes.f_22281_) * multiplier + entity.beastAttackBonus();
    }

    /**
     * Moves the airborne flyer by a raw per-tick {@code rawStep}: clamped to the
     * per-tick speed cap, the step must itself keep the projected height under
     * the hard ceiling (so an upward step can never pierce it), collision is
     * checked via {@code m_45756_} before committing, and velocity and fall
     * distance are cleared afterwards.
     */
    private void moveFlying(ServerLevel server, Vec3 rawStep) {
        Vec3 step = BeastPlayerAttackRules.clampHeavyStep(rawStep);
        // A negligible step returns early, so velocity and fall distance are not cleared on that
        // tick.
        if (step.m_82556_() < 1.0E-8D) {
            return;
        }
        // re-clamp the projected height so an upward step can never
        // cross the hard ceiling in a single move
        double ceiling = PhoenixAltitudeRules.hardCeilingY(entity.groundY());
        // For example, at y 100 with a +3 step and a ceiling of 101.5, the step becomes +1.5. A
        // body already above the ceiling is pulled down to it.
        double clampedY = Math.min(entity.m_20186_() + step.f_82480_, ceiling);
        step = new Vec3(step.f_82479_, clampedY - entity.m_20186_(), step.f_82481_);

        // A blocked move is dropped whole rather than shortened.
        if (server.m_45756_(entity, entity.m_20191_().m_82383_(step))) {
            entity.m_6478_(MoverType.SELF, step);
        }
        // Velocity and fall distance are cleared even after a blocked move, so no drift carries
        // into the next tick.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
    }

    private void finishAttack() {
        // The track is captured before clearing because the spiral-ram check below needs it.
        var track = activeAttack;
        activeAttack = null;
        attackTarget = null;
        activeAttackTicks = 0;
        activeAttackDuration = 0;
        peckActive = false;
        spiralHits.clear();
        entity.f_19789_ = 0.0F;
        // the spiral ram leaves no momentum behind
        if (track == JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM) {
            entity.m_20256_(Vec3.f_82478_);
        }
        if (entity.m_6084_()) {
            entity.refreshLocomotionTrack();
        }
    }

    // ----- channels ----------------------------------------------------

    /**
     * Opens a divine-art channel on the matching cast track and locks
     * movement for its duration.
     */
    boolean beginDivineArt(Spell spell) {
        if (entity.m_9236_().f_46443_
                || !entity.m_6084_()
                || channel != null
                || BeastSpellCaster.isRestrained(entity)
                || TimeStasisHandler.isEntityStopped(entity)) {
            return false;
        }
        // Only EMBER_BURST and FIRE_RAIN map to a track. Every other spell is rejected before any
        // state changes.
        JinyuXuanhuangEntity.AnimationTrack track = channelTrackFor(spell);
        if (track == null) {
            return false;
        }
        // Unlike canOpenAttack, a channel ends a running attack instead of being blocked by it,
        // and it needs no target.
        if (activeAttack != null) {
            finishAttack();
        }
        transientTicks = 0;
        channel = track;
        channelSpell = spell;
        channelTicks = track.durationTicks();
        channelElapsed = 0;
        entity.setPrimaryTrack(track);
        entity.lockMovement();
        return true;
    }

    @Nullable
    static JinyuXuanhuangEntity.AnimationTrack channelTrackFor(@Nullable Spell spell) {
        // A null spell returns null here because a switch on a null enum would throw.
        if (spell == null) {
            return null;
        }
        return switch (spell) {
            case EMBER_BURST -> JinyuXuanhuangEntity.AnimationTrack.FLAME_BURST;
            case FIRE_RAIN -> JinyuXuanhuangEntity.AnimationTrack.FIRE_RAIN_CAST;
            default -> null;
        };
    }

    private void tickChannel() {
        channelElapsed++;
        // For example, a 30-tick track finishes on its 30th channel tick with channelElapsed at
        // 30.
        channelTicks--;
        entity.lockMovement();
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

    // ----- lifecycle ---------------------------------------------------

    /** Flinches on hurt when nothing else is playing; never overrides combat. */
    void playHurt() {
        if (activeAttack != null || channel != null || !entity.m_6084_()) {
            return;
        }
        // The flinch length comes from the HURT track, and tickServer counts it down.
        transientTicks = JinyuXuanhuangEntity.AnimationTrack.HURT.durationTicks();
        entity.setPrimaryTrack(JinyuXuanhuangEntity.AnimationTrack.HURT);
    }

    /**
     * Drops any attack/channel back to locomotion. Used when human form takes
     * over, while restrained, on load and before the death track.
     */
    void interrupt() {
        // Busy is sampled before finishing anything. The finish methods may already refresh
        // locomotion, so the refresh below can run a second time.
        boolean wasBusy = activeAttack != null || channel != null || transientTicks > 0;
        if (activeAttack != null) {
            finishAttack();
        }
        if (channel != null) {
            finishChannel();
        }
        transientTicks = 0;
        if (wasBusy && entity.m_6084_()) {
            entity.refreshLocomotionTrack();
        }
    }

    /** Switches to the death track. */
    void onDeath() {
        // Interrupting first means any locomotion refresh happens before the death track is set,
        // so the death track is what stays.
        interrupt();
        entity.setPrimaryTrack(JinyuXuanhuangEntity.AnimationTrack.DEATH);
    }

    void writeNbt(CompoundTag tag) {
        tag.m_128405_(NBT_PECK_COOLDOWN, peckCooldown);
        tag.m_128405_(NBT_TALON_COOLDOWN, talonCooldown);
        tag.m_128405_(NBT_SPIRAL_COOLDOWN, spiralCooldown);
    }

    void readNbt(CompoundTag tag) {
        // Each value is clamped to its own cooldown length, so an out-of-range stored value cannot
        // lengthen a cooldown. A missing key reads as 0.
        peckCooldown = Mth.m_14045_(tag.m_128451_(NBT_PECK_COOLDOWN), 0, PECK_COOLDOWN_TICKS);
        talonCooldown = Mth.m_14045_(tag.m_128451_(NBT_TALON_COOLDOWN), 0, TALON_DIVE_COOLDOWN_TICKS);
        spiralCooldown = Mth.m_14045_(tag.m_128451_(NBT_SPIRAL_COOLDOWN), 0, SPIRAL_RAM_COOLDOWN_TICKS);
        // In-flight state is never saved, so everything drops back to idle after loading.
        interrupt();
        if (entity.m_21224_() || entity.f_20919_ > 0) {
            // A dying beast resumes its death track offset by f_20919_, clamped to 0 to 48.
            entity.setPrimaryTrack(JinyuXuanhuangEntity.AnimationTrack.DEATH,
                    Mth.m_14045_(entity.f_20919_, 0, DEATH_DURATION_TICKS));
        }
    }

    private void faceTarget(LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_());
        // Only the horizontal offset is tested, so a target straight above or below leaves the
        // facing unchanged.
        if (direction.m_165925_() < 1.0E-8D) {
            return;
        }
        // The angle is atan2(z, x) in degrees minus 90. A target due +z gives 90 − 90 = 0.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 180.0D / Math.PI) - 90.0F;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    // ----- movement-lock seams -----------------------------------------

    /**
     * Whether ticking this controller must lock movement. Transient animation
     * windows (the hurt flinch) also lock.
     */
    boolean isMovementLocked() {
        // This uses the same condition as interrupt's busy test, so a hurt flinch also freezes
        // movement.
        return activeAttack != null || channel != null || transientTicks > 0;
    }

    /** Whether the current attack flight drives the body itself. */
    boolean drivesOwnMotion() {
        // The peck shares the dive's track but moves nothing itself, hence the peckActive
        // exclusion.
        return activeAttack == JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM
                || activeAttack == JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE && !peckActive;
    }

    // ----- inspectors --------------------------------------------------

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

    int peckCooldown() {
        return peckCooldown;
    }

    int talonCooldown() {
        return talonCooldown;
    }

    int spiralCooldown() {
        return spiralCooldown;
    }

    /** Count of damage packets settled by this controller. */
    int settledHits() {
        return settledHits;
    }

    /** Whether the in-flight attack is the peck. */
    boolean isPecking() {
        return peckActive;
    }

    /** Visual programmes a cast of {@code spell} opens. */
    static List<BeastSpellVfx.Program> vfxProgramsOf(Spell spell) {
        // This delegates straight to BeastSpellVfx with no channel check.
        return BeastSpellVfx.programsOf(spell);
    }
}
