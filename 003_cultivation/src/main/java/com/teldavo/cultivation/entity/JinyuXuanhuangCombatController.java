/*
 * Runs the server-side combat state for the beast: three attacks (peck, talon dive, spiral ram),
 * spell channels and a short hurt flinch, each shown by setting the entity's primary animation
 * track. The begin methods check gates and cooldowns, then open a state. tickServer advances at
 * most one of channel, attack or flinch per tick, with channel taking priority. The dive and ram
 * move the entity directly through moveFlying, while damage lands on fixed ticks via settlePeck or
 * settleRadius. Finish, interrupt and death paths clear the state and hand animation back to
 * locomotion, and only the cooldowns are written to NBT.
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

final class JinyuXuanhuangCombatController {
    static final int PECK_DURATION_TICKS = 14;
    static final int PECK_HIT_TICK = 7;
    static final double PECK_REACH = 2.6;
    static final int PECK_COOLDOWN_TICKS = 22;

    static final int TALON_DIVE_DURATION_TICKS = 44;
    static final int TALON_DIVE_HIT_TICK = 22;
    static final double TALON_DIVE_RADIUS = 1.8;
    static final float TALON_DIVE_DAMAGE_MULTIPLIER = 1.6F;
    static final int TALON_DIVE_COOLDOWN_TICKS = 120;
    static final double TALON_DIVE_MIN_DISTANCE = 3.0;
    static final double TALON_DIVE_MAX_DISTANCE = 24.0;
    static final double TALON_DIVE_KNOCKBACK = 0.8;

    static final int SPIRAL_RAM_DURATION_TICKS = 60;
    static final int SPIRAL_RAM_CONTACT_TICK = JinyuXuanhuangSpiralRamMotion.CONTACT_TICK;
    static final float SPIRAL_RAM_DAMAGE_MULTIPLIER = 2.4F;
    static final double SPIRAL_RAM_PATH_RADIUS = 1.6;
    static final double SPIRAL_RAM_KNOCKBACK = 1.45;
    static final int SPIRAL_RAM_COOLDOWN_TICKS = 140;
    static final double SPIRAL_RAM_MIN_DISTANCE = 4.0;
    static final double SPIRAL_RAM_REACH = 7.5;
    /**
     * The ram's upper range is the same value as its reach.
     */
    static final double SPIRAL_RAM_MAX_DISTANCE = SPIRAL_RAM_REACH;

    static final int DEATH_DURATION_TICKS = 48;

    private static final String NBT_PECK_COOLDOWN = "JinyuPeckCooldown";
    private static final String NBT_TALON_COOLDOWN = "JinyuTalonCooldown";
    private static final String NBT_SPIRAL_COOLDOWN = "JinyuSpiralCooldown";

    private final JinyuXuanhuangEntity entity;
    private int peckCooldown;
    private int talonCooldown;
    private int spiralCooldown;
    /**
     * Countdown for the hurt flinch; when it reaches zero the locomotion track is restored.
     */
    private int transientTicks;

    @Nullable
    private JinyuXuanhuangEntity.AnimationTrack activeAttack;
    private int activeAttackTicks;
    private boolean activeAttackLanded;
    @Nullable private LivingEntity attackTarget;
    /**
     * Running total that is never reset; settleRadius counts only hits whose damage call
     * succeeded.
     */
    private int settledHits;
    /**
     * Start point of a dive, also reused as the fixed origin that ram displacements are added to.
     */
    private Vec3 diveOrigin = Vec3.f_82478_;
    private Vec3 diveDestination = Vec3.f_82478_;
    private Vec3 spiralEntry = Vec3.f_82478_;
    private Vec3 spiralDirection = Vec3.f_82478_;
    /**
     * Ids of entities already struck during the current ram, so each one takes at most one ram
     * hit.
     */
    private final Set<Integer> spiralHits = new HashSet<>();

    @Nullable private JinyuXuanhuangEntity.AnimationTrack channel;
    @Nullable private Spell channelSpell;
    private int channelTicks;
    /**
     * Counts up while channelTicks counts down; both return to zero in finishChannel.
     */
    private int channelElapsed;

    private boolean peckActive;
    private int activeAttackDuration;

    JinyuXuanhuangCombatController(JinyuXuanhuangEntity entity) {
        this.entity = entity;
    }

    void tickServer() {
        // Human form cancels everything, every tick, and skips the cooldown countdown.
        if (entity.humanForm()) {
            interrupt();
            return;
        }

        // Time stasis returns before the cooldowns tick, so they freeze too.
        if (TimeStasisHandler.isEntityStopped(entity)) {
            return;
        }

        if (peckCooldown > 0) {
            peckCooldown--;
        }
        if (talonCooldown > 0) {
            talonCooldown--;
        }
        if (spiralCooldown > 0) {
            spiralCooldown--;
        }

        // Cooldowns still run while restrained, but any attack or channel is cut and movement is
        // locked again each tick.
        if (BeastSpellCaster.isRestrained(entity)) {
            interrupt();
            entity.lockMovement();
            return;
        }
        if (!entity.m_6084_()) {
            return;
        }

        // Channel wins over attack, which wins over the flinch countdown, so at most one advances
        // per tick.
        if (channel != null) {
            tickChannel();
        } else if (activeAttack != null) {
            tickAttack();
        } else if (transientTicks > 0) {
            transientTicks--;
            if (transientTicks == 0 && entity.m_6084_()) {
                entity.refreshLocomotionTrack();
            }
        }
    }

    boolean beginPeck(@Nullable LivingEntity target) {
        if (!canOpenAttack(target) || peckCooldown > 0) {
            return false;
        }
        // Reach is checked here and again on the hit tick in settlePeck.
        if (!BeastPlayerAttackRules.withinReach(entity, target, PECK_REACH)) {
            return false;
        }
        // The peck reuses the talon track; peckActive tells the two apart.
        openAttack(JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE, target, PECK_DURATION_TICKS);
        peckCooldown = PECK_COOLDOWN_TICKS;
        peckActive = true;
        return true;
    }

    boolean beginTalonDive(@Nullable LivingEntity target) {
        // Dives are refused for targets above the altitude ceiling, and only between 3 and 24
        // blocks away inclusive.
        if (!canOpenAttack(target) || talonCooldown > 0 || aboveCeiling(target)) {
            return false;
        }
        double distance = entity.m_20270_(target);
        if (distance < TALON_DIVE_MIN_DISTANCE || distance > TALON_DIVE_MAX_DISTANCE) {
            return false;
        }
        openAttack(JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE, target, TALON_DIVE_DURATION_TICKS);
        peckActive = false;
        talonCooldown = TALON_DIVE_COOLDOWN_TICKS;
        diveOrigin = entity.m_20182_();
        // Initial aim only; tickTalonDive re-aims every tick while the target is alive.
        diveDestination = diveAim(target);
        return true;
    }

    boolean beginSpiralRam(@Nullable LivingEntity target) {
        if (!canOpenAttack(target) || spiralCooldown > 0 || aboveCeiling(target)) {
            return false;
        }
        double distance = entity.m_20270_(target);
        if (distance < SPIRAL_RAM_MIN_DISTANCE || distance > SPIRAL_RAM_MAX_DISTANCE) {
            return false;
        }

        // The line of approach runs from the beast's position to the centre of the target's box.
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(entity.m_20182_());
        // A direction shorter than about 0.001 blocks cannot be normalised into a meaningful
        // heading, so the ram is refused.
        if (direction.m_82556_() < 1.0E-6) {
            return false;
        }

        openAttack(JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM, target, SPIRAL_RAM_DURATION_TICKS);
        peckActive = false;
        spiralCooldown = SPIRAL_RAM_COOLDOWN_TICKS;
        spiralDirection = direction.m_82541_();
        spiralEntry = JinyuXuanhuangSpiralRamMotion.entryDirection(spiralDirection, entity.m_20154_());
        diveOrigin = entity.m_20182_();
        // Cleared so the new ram can strike every entity once.
        spiralHits.clear();
        return true;
    }

    private boolean aboveCeiling(@Nullable LivingEntity target) {
        if (target == null) {
            return false;
        }
        return PhoenixAltitudeRules.isAboveCeiling(entity.groundY(), target.m_20186_());
    }

    /**
     * Every gate must pass: the liveness checks, a valid threat, no attack or channel already
     * open, not restrained and not time-stopped.
     */
    private boolean canOpenAttack(@Nullable LivingEntity target) {
        return !entity.m_9236_().f_46443_
                && entity.m_6084_()
                && !entity.m_6162_()
                && entity.isValidThreat(target)
                && activeAttack == null
                && channel == null
                && !BeastSpellCaster.isRestrained(entity)
                && !TimeStasisHandler.isEntityStopped(entity);
    }

    private void openAttack(JinyuXuanhuangEntity.AnimationTrack track,
                            LivingEntity target,
                            int durationTicks) {
        entity.m_6710_(target);
        attackTarget = target;
        activeAttack = track;
        activeAttackTicks = 0;
        activeAttackDuration = durationTicks;
        activeAttackLanded = false;
        // Drops any pending flinch so it cannot resume after the attack ends.
        transientTicks = 0;
        faceTarget(target);
        entity.setPrimaryTrack(track);
    }

    private void tickAttack() {
        // Incremented before any checks, so the first attack tick is 1. For a peck, the hit lands
        // at tick 7 and the attack finishes at tick 14.
        activeAttackTicks++;
        JinyuXuanhuangEntity.AnimationTrack track = activeAttack;
        if (track == JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM) {
            tickSpiralRam();
        } else if (peckActive) {
            if (activeAttackTicks == PECK_HIT_TICK && !activeAttackLanded) {
                activeAttackLanded = true;
                settlePeck();
            }
        } else {
            tickTalonDive();
        }
        if (activeAttackTicks >= activeAttackDuration) {
            finishAttack();
        }
    }

    private void settlePeck() {
        // A target that stepped beyond 2.6 blocks by the hit tick escapes the peck.
        if (!BeastPlayerAttackRules.withinReach(entity, attackTarget, PECK_REACH)) {
            return;
        }
        if (attackTarget == null || !entity.isValidThreat(attackTarget)) {
            return;
        }
        float damage = attackDamage(1.0F);
        settledHits++;
        if (!attackTarget.m_6469_(entity.m_269291_().m_269333_(entity), damage)) {
            return;
        }
        // The sound plays only when the damage call reports success.
        entity.m_5496_(SoundEvents.f_12192_, 0.7F, 0.8F);
    }

    private void tickTalonDive() {
        if (!(entity.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Re-aiming each tick makes the dive follow a moving target.
        if (attackTarget != null && attackTarget.m_6084_()) {
            diveDestination = diveAim(attackTarget);
            faceTarget(attackTarget);
        }
        // Before and on the hit tick, each step covers at most 0.9 blocks, or 19.8 blocks over 22
        // ticks, before the clamp in moveFlying.
        if (activeAttackTicks <= TALON_DIVE_HIT_TICK) {
            Vec3 remaining = diveDestination.m_82546_(entity.m_20182_());
            Vec3 step = JinyuXuanhuangFlightMotion.diveStep(remaining, remaining.m_82553_());
            moveFlying(server, step);
        } else {
            // After the strike, only settle vertically toward the hover altitude.
            double desiredY = PhoenixAltitudeRules.hoverTargetY(entity.groundY(), diveDestination.f_82480_);
            moveFlying(server, JinyuXuanhuangFlightMotion.verticalStep(entity.m_20182_(), desiredY));
        }
        // The landed flag makes the strike settle once, even though this runs every tick.
        if (activeAttackTicks == TALON_DIVE_HIT_TICK && !activeAttackLanded) {
            activeAttackLanded = true;
            settleRadius(server, TALON_DIVE_RADIUS, TALON_DIVE_DAMAGE_MULTIPLIER, TALON_DIVE_KNOCKBACK, null);
        }
    }

    private Vec3 diveAim(LivingEntity target) {
        Vec3 center = target.m_20191_().m_82399_();
        // Lowers the aim by half the beast's height so its middle meets the target's centre, but
        // never below the target's Y. Example: centre Y 65.9 and height 2.0 give 64.9, which is
        // raised to a target Y of 65.
        double aimY = Math.max(center.f_82480_ - entity.m_20206_() * 0.5, target.m_20186_());
        return new Vec3(center.f_82479_, aimY, center.f_82481_);
    }

    private void tickSpiralRam() {
        if (!(entity.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // The ram is position-driven: each tick targets origin plus the scripted displacement, so
        // a blocked move is made up on the next tick.
        Vec3 desired = diveOrigin.m_82549_(JinyuXuanhuangSpiralRamMotion.displacement(
                spiralEntry, spiralDirection, activeAttackTicks));
        Vec3 step = desired.m_82546_(entity.m_20182_());
        moveFlying(server, step);

        // The hit window runs from the sprint start to contact inclusive, checked every tick;
        // spiralHits limits each victim to one hit.
        if (activeAttackTicks >= JinyuXuanhuangSpiralRamMotion.SPRINT_START_TICK
                && activeAttackTicks <= SPIRAL_RAM_CONTACT_TICK) {
            settleRadius(server, SPIRAL_RAM_PATH_RADIUS, SPIRAL_RAM_DAMAGE_MULTIPLIER,
                    SPIRAL_RAM_KNOCKBACK, spiralHits);
        }
    }

    /**
     * Distance from a point to the nearest point of the box, zero when the point is inside.
     * Example: box x from 0 to 2 and point x 3 give dx 1.
     */
    private static double distanceToBody(AABB body, Vec3 point) {
        double dx = Math.max(0.0, Math.max(body.f_82288_ - point.f_82479_, point.f_82479_ - body.f_82291_));
        double dy = Math.max(0.0, Math.max(body.f_82289_ - point.f_82480_, point.f_82480_ - body.f_82292_));
        double dz = Math.max(0.0, Math.max(body.f_82290_ - point.f_82481_, point.f_82481_ - body.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void settleRadius(ServerLevel server,
                              double radius,
                              float multiplier,
                              double knockback,
                              @Nullable Set<Integer> alreadyHit) {
        float damage = attackDamage(multiplier);
        // The query box is only a coarse pass; the filter then keeps candidates whose centre lies
        // within radius of the beast's box.
        for (LivingEntity victim : server.m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(radius),
                candidate -> (alreadyHit == null || !alreadyHit.contains(candidate.m_19879_()))
                        && distanceToBody(entity.m_20191_(), candidate.m_20191_().m_82399_()) <= radius
                        && entity.isValidThreat(candidate))) {
            if (alreadyHit != null) {
                // Recorded before damage, so a victim whose hit is rejected is still skipped for
                // the rest of the ram.
                alreadyHit.add(victim.m_19879_());
            }
            victim.f_19802_ = 0;
            if (!victim.m_6469_(entity.m_269291_().m_269333_(entity), damage)) {
                continue;
            }
            settledHits++;
            Vec3 away = victim.m_20182_().m_82546_(entity.m_20182_());
            // The negated away vector is passed as the knockback direction, and victims immune to
            // forced movement take the damage without the push.
            if (!DharmaBodyControlImmunityHandler.isImmune(victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                victim.m_147240_((float) knockback, -away.f_82479_, -away.f_82481_);
            }
        }
    }

    private float attackDamage(float multiplier) {
        // The flat bonus is added after the multiplier. Example: an attribute of 8 with the
        // talon's 1.6 gives 12.8 plus the bonus.
        return (float) entity.m_21133_(Attributes.f_22281_) * multiplier + entity.beastAttackBonus();
    }

    private void moveFlying(ServerLevel server, Vec3 rawStep) {
        Vec3 step = BeastPlayerAttackRules.clampHeavyStep(rawStep);
        if (step.m_82556_() < 1.0E-8) {
            return;
        }
        // Keep the full horizontal step; only the climb is bounded by the hard ceiling.
        double ceiling = PhoenixAltitudeRules.hardCeilingY(entity.groundY());
        // Example: Y 100 with a 0.5 climb and a ceiling at 100.3 gives a climb of 0.3.
        double clampedY = Math.min(entity.m_20186_() + step.f_82480_, ceiling);
        Vec3 bounded = new Vec3(step.f_82479_, clampedY - entity.m_20186_(), step.f_82481_);
        // The move happens only when the level reports the shifted box as free; otherwise the
        // beast stays put this tick.
        if (server.m_45756_(entity, entity.m_20191_().m_82383_(bounded))) {
            entity.m_6478_(MoverType.SELF, bounded);
        }
        // Velocity is cleared whether or not the move happened, so only scripted steps move the
        // beast during these attacks.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
    }

    private void finishAttack() {
        boolean wasSpiral = activeAttack == JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM;
        activeAttack = null;
        attackTarget = null;
        activeAttackTicks = 0;
        activeAttackDuration = 0;
        peckActive = false;
        spiralHits.clear();
        entity.f_19789_ = 0.0F;
        if (wasSpiral) {
            // Only the ram clears velocity on finish.
            entity.m_20256_(Vec3.f_82478_);
        }
        if (entity.m_6084_()) {
            entity.refreshLocomotionTrack();
        }
    }

    boolean beginDivineArt(Spell spell) {
        if (entity.m_9236_().f_46443_
                || !entity.m_6084_()
                || channel != null
                || BeastSpellCaster.isRestrained(entity)
                || TimeStasisHandler.isEntityStopped(entity)) {
            return false;
        }
        // Unsupported spells return false before any state is touched.
        JinyuXuanhuangEntity.AnimationTrack track = channelTrackFor(spell);
        if (track == null) {
            return false;
        }
        // A running attack is closed so the channel replaces it.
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
        if (spell == null) {
            return null;
        }
        // Only these two spells have a channel track; every other spell gives null.
        return switch (spell) {
            case EMBER_BURST -> JinyuXuanhuangEntity.AnimationTrack.FLAME_BURST;
            case FIRE_RAIN -> JinyuXuanhuangEntity.AnimationTrack.FIRE_RAIN_CAST;
            default -> null;
        };
    }

    private void tickChannel() {
        channelElapsed++;
        channelTicks--;
        entity.lockMovement();
        // With a track of N ticks, finishChannel runs on the Nth tick.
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

    void playHurt() {
        // Flinches never cut into an attack or a channel.
        if (activeAttack != null || channel != null || !entity.m_6084_()) {
            return;
        }
        transientTicks = JinyuXuanhuangEntity.AnimationTrack.HURT.durationTicks();
        entity.setPrimaryTrack(JinyuXuanhuangEntity.AnimationTrack.HURT);
    }

    void interrupt() {
        // Captured first because finishAttack and finishChannel clear the fields it checks.
        boolean transientWasActive = activeAttack != null || channel != null || transientTicks > 0;
        if (activeAttack != null) {
            finishAttack();
        }
        if (channel != null) {
            finishChannel();
        }
        transientTicks = 0;
        // Locomotion is refreshed only if something was running, so an idle beast's track is left
        // alone.
        if (transientWasActive && entity.m_6084_()) {
            entity.refreshLocomotionTrack();
        }
    }

    void onDeath() {
        // Interrupt runs first so its locomotion refresh cannot overwrite the death track set
        // after it.
        interrupt();
        entity.setPrimaryTrack(JinyuXuanhuangEntity.AnimationTrack.DEATH);
    }

    void writeNbt(CompoundTag tag) {
        // Only cooldowns are saved; attacks, channels and flinches are not.
        tag.m_128405_(NBT_PECK_COOLDOWN, peckCooldown);
        tag.m_128405_(NBT_TALON_COOLDOWN, talonCooldown);
        tag.m_128405_(NBT_SPIRAL_COOLDOWN, spiralCooldown);
    }

    void readNbt(CompoundTag tag) {
        // Each cooldown is clamped to 0 to its own maximum. A missing key reads as 0 and leaves
        // that move ready.
        peckCooldown = Mth.m_14045_(tag.m_128451_(NBT_PECK_COOLDOWN), 0, PECK_COOLDOWN_TICKS);
        talonCooldown = Mth.m_14045_(tag.m_128451_(NBT_TALON_COOLDOWN), 0, TALON_DIVE_COOLDOWN_TICKS);
        spiralCooldown = Mth.m_14045_(tag.m_128451_(NBT_SPIRAL_COOLDOWN), 0, SPIRAL_RAM_COOLDOWN_TICKS);
        interrupt();
        // A dying beast gets its death track back, using its death counter clamped to the 48-tick
        // length.
        if (entity.m_21224_() || entity.f_20919_ > 0) {
            entity.setPrimaryTrack(JinyuXuanhuangEntity.AnimationTrack.DEATH, Mth.m_14045_(entity.f_20919_, 0, DEATH_DURATION_TICKS));
        }
    }

    private void faceTarget(LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_());
        // A target straight above or below gives no horizontal heading, so the yaw is kept.
        if (direction.m_165925_() < 1.0E-8) {
            return;
        }
        // Example: a target due +z gives atan2(1, 0) = 90 degrees and a yaw of 0.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 180.0 / Math.PI) - 90.0F;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    boolean isMovementLocked() {
        // The flinch locks movement as well as attacks and channels.
        return activeAttack != null || channel != null || transientTicks > 0;
    }

    boolean drivesOwnMotion() {
        if (activeAttack == JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM) {
            return true;
        }
        // A peck shares the talon track but moves nothing, so only a real dive or a ram drives
        // motion.
        return activeAttack == JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE && !peckActive;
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

    int peckCooldown() {
        return peckCooldown;
    }

    int talonCooldown() {
        return talonCooldown;
    }

    int spiralCooldown() {
        return spiralCooldown;
    }

    int settledHits() {
        return settledHits;
    }

    boolean isPecking() {
        return peckActive;
    }

    static List<BeastSpellVfx.Program> vfxProgramsOf(Spell spell) {
        return BeastSpellVfx.programsOf(spell);
    }
}
