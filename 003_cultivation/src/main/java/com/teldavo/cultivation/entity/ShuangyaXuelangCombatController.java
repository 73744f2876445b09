/*
 * Runs the wolf's server-side combat and idle animation state one tick at a time: bites, lunge
 * bites, howls, the transient HURT and SNIFF tracks, and resting. tickServer counts down the
 * cooldowns, then advances exactly one of howl, active attack or transient track, and then calls
 * tickRest. beginAttack and beginHowl start states, while finishAttack and interrupt clear them.
 * During a lunge bite this controller moves the entity itself along ShuangyaXuelangLungeMotion's
 * forward curve in collision-checked segments and applies damage once inside a hit window.
 * landingProtection zeroes f_19789_ until the entity lands, and it persists through
 * writeNbt/readNbt along with both cooldowns.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.ShuangyaXuelangEntity.AnimationTrack;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;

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

final class ShuangyaXuelangCombatController {
    /**
     * readNbt clamps the restored f_20919_ to this range before replaying the DEATH track.
     */
    static final int DEATH_DURATION_TICKS = 24;
    /**
     * The bite settles on exactly this tick of the attack and is never retried, even if the target
     * is out of reach then.
     */
    static final int BITE_HIT_TICK = 6;
    static final int BITE_COOLDOWN_TICKS = 20;
    static final int LUNGE_COOLDOWN_TICKS = 50;
    static final float LUNGE_DAMAGE_MULTIPLIER = 1.4f;
    static final int LUNGE_SLOW_TICKS = 40;
    /**
     * Always compared squared against m_20280_, so no square root is taken: 2.2 becomes 4.84.
     */
    static final double BITE_REACH = 2.2D;
    /**
     * The forward curve is scaled to the measured distance, so a lunge started at 5 blocks travels
     * 5 blocks forward unless it ends early.
     */
    static final double LUNGE_MIN_RANGE = 2.5D;
    static final double LUNGE_MAX_RANGE = 6.0D;

    /**
     * Longest collision sub-step: a 0.5056-block step becomes ceil(2.528) = 3 segments of about
     * 0.169 blocks.
     */
    private static final double COLLISION_SEGMENT_LENGTH = 0.20D;

    private final ShuangyaXuelangEntity entity;

    /**
     * Both cooldowns count down even while restrained, but not in human form or under time stasis,
     * because those returns come before the decrement.
     */
    private int biteCooldown;
    private int lungeCooldown;
    /**
     * While positive, the howl takes priority over any attack or transient track in tickServer.
     */
    private int howlTicks;
    /**
     * Counts down a HURT or SNIFF track, and the track returns to IDLE when it reaches zero.
     */
    private int transientTicks;
    /**
     * Capped at 200; reaching the cap switches the track to REST.
     */
    private int stationaryIdleTicks;
    private int activeAttackTicks;
    /**
     * Counts hits that passed the reach check, including ones the target's m_6469_ then rejected.
     */
    private int settledHits;
    @Nullable
    private AnimationTrack activeAttack;
    @Nullable
    private LivingEntity attackTarget;
    private boolean activeAttackLanded;
    /**
     * Unit horizontal vector toward where the target stood when the lunge began; it is zero
     * outside a lunge.
     */
    private Vec3 lungeDirection = Vec3.f_82478_;
    private double lungeDistance;
    private double verticalVelocity;
    private boolean airborne;
    /**
     * Once a falling lunge step lands, later steps in the same lunge add no vertical movement;
     * only a new lunge resets this.
     */
    private boolean grounded;
    /**
     * Set when a lunge ends on a collision or on a non-resident chunk; it stays set until the next
     * lunge starts.
     */
    private boolean blocked;
    /**
     * While set, fall distance is zeroed each tick and suppressesFallDamage reports true.
     */
    private boolean landingProtection;

    ShuangyaXuelangCombatController(ShuangyaXuelangEntity entity) {
        this.entity = entity;
    }

    /**
     * Order matters: time stasis freezes everything, including cooldowns, and restraint interrupts
     * only after the cooldowns have ticked.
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
        if (lungeCooldown > 0) {
            lungeCooldown--;
        }
        if (BeastSpellCaster.isRestrained(entity)) {
            interrupt();
            entity.lockMovement();
            return;
        }
        if (!entity.m_6084_()) {
            return;
        }
        // Protection is not cleared while a lunge runs, so touching ground mid-lunge cannot end it
        // early.
        if (landingProtection) {
            entity.f_19789_ = 0.0F;
            if (entity.m_20096_() && activeAttack != AnimationTrack.LUNGE_BITE) {
                landingProtection = false;
            }
        }
        if (howlTicks > 0) {
            howlTicks--;
            entity.lockMovement();
            if (howlTicks == 0) {
                entity.setPrimaryTrack(AnimationTrack.IDLE);
            }
        } else if (activeAttack != null) {
            tickAttack();
        } else if (transientTicks > 0) {
            transientTicks--;
            if (transientTicks == 0) {
                entity.setPrimaryTrack(AnimationTrack.IDLE);
            }
        }
        // Reached on every tick that passes the early returns, whatever branch ran above.
        tickRest();
    }

    /**
     * Returns false without changing any state when rejected; only BITE and LUNGE_BITE are
     * accepted.
     */
    boolean beginAttack(AnimationTrack track, @Nullable LivingEntity target) {
        if (entity.m_9236_().f_46443_
                || !entity.m_6084_()
                || !entity.isValidThreat(target)
                || activeAttack != null
                || howlTicks > 0
                || BeastSpellCaster.isRestrained(entity)
                || TimeStasisHandler.isEntityStopped(entity)) {
            return false;
        }
        if (track != AnimationTrack.BITE && track != AnimationTrack.LUNGE_BITE) {
            return false;
        }
        if (track == AnimationTrack.BITE
                && (biteCooldown > 0 || entity.m_20280_(target) > BITE_REACH * BITE_REACH)) {
            return false;
        }

        if (track == AnimationTrack.LUNGE_BITE) {
            // Horizontal offset with y zeroed: an offset of (3, 2, 4) gives distance 5, which is
            // in range, and direction (0.6, 0, 0.8).
            Vec3 flat = target.m_20182_()
                    .m_82546_(entity.m_20182_())
                    .m_82542_(1.0D, 0.0D, 1.0D);
            double distance = flat.m_82553_();
            // m_6162_ rules out lunges entirely, while a bite still proceeds with halved damage in
            // settleHit.
            if (entity.m_6162_()
                    || lungeCooldown > 0
                    || !entity.m_20096_()
                    || distance < LUNGE_MIN_RANGE
                    || distance > LUNGE_MAX_RANGE
                    || !entity.m_142582_(target)) {
                return false;
            }
            // Division is safe because distance is at least LUNGE_MIN_RANGE here.
            lungeDirection = flat.m_82490_(1.0D / distance);
            lungeDistance = distance;
            verticalVelocity = 0.0D;
            blocked = false;
            grounded = false;
            airborne = false;
            // Set at the start so fall damage is suppressed for the whole lunge and afterwards
            // until landing.
            landingProtection = true;
            faceLunge();
        }

        if (!entity.m_6162_()) {
            entity.m_6710_(target);
        }
        attackTarget = target;
        if (track == AnimationTrack.BITE) {
            faceTarget(target);
        }
        activeAttack = track;
        activeAttackTicks = 0;
        activeAttackLanded = false;
        settledHits = 0;
        transientTicks = 0;
        // Cooldowns start when the attack starts, so they already run down during the attack's own
        // duration.
        if (track == AnimationTrack.BITE) {
            biteCooldown = BITE_COOLDOWN_TICKS;
        } else {
            lungeCooldown = LUNGE_COOLDOWN_TICKS;
        }
        entity.setPrimaryTrack(track);
        entity.lockMovement();
        return true;
    }

    /**
     * Uses the same gates as beginAttack, but also excludes m_6162_ and needs no target.
     */
    boolean canBeginHowl() {
        return !entity.m_9236_().f_46443_
                && entity.m_6084_()
                && !entity.m_6162_()
                && activeAttack == null
                && howlTicks == 0
                && !BeastSpellCaster.isRestrained(entity)
                && !TimeStasisHandler.isEntityStopped(entity);
    }

    void beginHowl() {
        if (!canBeginHowl()) {
            return;
        }
        // transientTicks is cleared so that an interrupted HURT or SNIFF does not resume once the
        // howl ends.
        howlTicks = AnimationTrack.HOWL.durationTicks();
        transientTicks = 0;
        if (entity.m_5448_() != null) {
            faceTarget(entity.m_5448_());
        }
        entity.setPrimaryTrack(AnimationTrack.HOWL);
        entity.lockMovement();
    }

    private void tickAttack() {
        activeAttackTicks++;
        entity.m_21573_().m_26573_();
        if (activeAttack == AnimationTrack.LUNGE_BITE) {
            tickLunge();
            // tickLunge can call finishAttack after a blocked step, an unloaded chunk or an early
            // landing, which nulls activeAttack.
            if (activeAttack == null) {
                return;
            }
            // The lunge tries each tick from 13 to 15 until the target is in reach, and misses
            // entirely if it never is.
            if (!activeAttackLanded
                    && activeAttackTicks >= ShuangyaXuelangLungeMotion.HIT_WINDOW_START_TICK
                    && activeAttackTicks <= ShuangyaXuelangLungeMotion.HIT_WINDOW_END_TICK
                    && withinReach(attackTarget)) {
                activeAttackLanded = true;
                settleHit(true);
            }
        } else if (activeAttackTicks == BITE_HIT_TICK && !activeAttackLanded) {
            activeAttackLanded = true;
            settleHit(false);
        }

        // activeAttackTicks starts at 1 on the first tick, so an attack lasts exactly its track's
        // durationTicks ticks.
        if (activeAttackTicks >= activeAttack.durationTicks()) {
            finishAttack();
        }
    }

    private void tickLunge() {
        if (!(entity.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        faceLunge();
        // Velocity is zeroed every lunge tick, so only the explicit m_6478_ steps below move the
        // entity.
        entity.m_20256_(Vec3.f_82478_);
        // Ticks 1 to 4 only turn the entity to face along the lunge; tick 5 launches it and moves
        // nothing.
        if (activeAttackTicks < ShuangyaXuelangLungeMotion.TAKEOFF_TICK) {
            return;
        }
        if (activeAttackTicks == ShuangyaXuelangLungeMotion.TAKEOFF_TICK) {
            landingProtection = true;
            airborne = true;
            verticalVelocity = ShuangyaXuelangLungeMotion.INITIAL_VERTICAL_SPEED;
            entity.m_6853_(false);
            entity.m_5496_(SoundEvents.f_12619_, 0.8F, 0.85F);
            return;
        }

        // Per-tick travel is the curve's difference scaled by distance: tick 7 at 5 blocks gives
        // (0.62222225 - 0.21777775) / 4 * 5 ≈ 0.506 blocks.
        double forward = (ShuangyaXuelangLungeMotion.forwardFraction(activeAttackTicks)
                - ShuangyaXuelangLungeMotion.forwardFraction(activeAttackTicks - 1))
                * lungeDistance;
        Vec3 step = lungeDirection.m_82490_(Math.max(0.0D, forward))
                .m_82520_(0.0D, grounded ? 0.0D : verticalVelocity, 0.0D);
        int segments = Math.max(1, (int) Math.ceil(step.m_82553_() / COLLISION_SEGMENT_LENGTH));
        Vec3 delta = step.m_82490_(1.0D / segments);
        for (int i = 0; i < segments; i++) {
            AABB box = entity.m_20191_().m_82383_(delta);
            // Stepping toward a chunk that is not resident ends the lunge as blocked.
            if (!residentBox(server, box)) {
                blocked = true;
                finishAttack();
                return;
            }
            if (server.m_45756_(entity, box)) {
                entity.m_6478_(MoverType.SELF, delta);
                continue;
            }

            // On a collision, if the entity is falling and the horizontal move is clear, the
            // obstacle is below, so it drops vertically only and stops stepping this tick. Landing
            // before the hit window ends the attack without a hit, and any other collision ends it
            // as blocked.
            Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
            boolean horizontalClear = server.m_45756_(entity, entity.m_20191_().m_82383_(horizontal));
            if (delta.f_82480_ < 0.0D && horizontalClear) {
                entity.m_6478_(MoverType.SELF, new Vec3(0.0D, delta.f_82480_, 0.0D));
                grounded = entity.m_20096_() || entity.f_19863_;
                if (grounded) {
                    airborne = false;
                    entity.f_19789_ = 0.0F;
                    if (activeAttackTicks < ShuangyaXuelangLungeMotion.HIT_WINDOW_START_TICK) {
                        finishAttack();
                    }
                }
                break;
            }
            blocked = true;
            finishAttack();
            return;
        }
        // Gravity per tick: starting at 0.35, the next values are (0.35 - 0.08) * 0.98 = 0.2646,
        // then 0.1809, so the entity rises while the value stays positive.
        verticalVelocity = grounded ? 0.0D : (verticalVelocity - 0.08D) * 0.98D;
        entity.f_19789_ = 0.0F;
    }

    /**
     * Pads the box by one block on each side; >> 4 floors block coordinates to chunk coordinates
     * even when negative: -0.5 gives floor(-1.5) = -2, which becomes chunk -1.
     */
    private static boolean residentBox(ServerLevel level, AABB box) {
        int minX = Mth.m_14107_(box.f_82288_ - 1.0D) >> 4;
        int maxX = Mth.m_14107_(box.f_82291_ + 1.0D) >> 4;
        int minZ = Mth.m_14107_(box.f_82290_ - 1.0D) >> 4;
        int maxZ = Mth.m_14107_(box.f_82293_ + 1.0D) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!ChunkResidency.isResident(level, x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean withinReach(@Nullable LivingEntity target) {
        return target != null
                && target.m_6084_()
                && entity.isValidThreat(target)
                && entity.m_20280_(target) <= BITE_REACH * BITE_REACH
                && entity.m_142582_(target);
    }

    /**
     * Damage is the f_22281_ attribute times 0.5 for m_6162_, 1.4 for a lunge or 1.0 for a bite,
     * plus beastAttackBonus: 6 with a bonus of 2 on a lunge gives 10.4.
     */
    private void settleHit(boolean lunge) {
        if (!withinReach(attackTarget)) {
            return;
        }
        float multiplier = entity.m_6162_() ? 0.5f : (lunge ? LUNGE_DAMAGE_MULTIPLIER : 1.0f);
        float damage = (float) entity.m_21133_(Attributes.f_22281_) * multiplier + entity.beastAttackBonus();
        settledHits++;
        // The slow effect and the sound only follow when m_6469_ returns true.
        if (!attackTarget.m_6469_(entity.m_269291_().m_269333_(entity), damage)) {
            return;
        }
        if (lunge) {
            attackTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, LUNGE_SLOW_TICKS, 0));
        }
        entity.m_5496_(SoundEvents.f_11945_, 0.9F, entity.m_6162_() ? 1.3F : 0.85F);
    }

    private void faceLunge() {
        // The angle from m_14136_ is converted from radians to degrees and offset by -90 before
        // being applied to all three rotation fields.
        float yaw = (float) (Mth.m_14136_(lungeDirection.f_82481_, lungeDirection.f_82479_) * 180.0D / Math.PI) - 90.0F;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    private void faceTarget(LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_());
        // A near-zero offset would give no meaningful angle, so the current facing is kept.
        if (direction.m_165925_() < 1.0E-8D) {
            return;
        }
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 180.0D / Math.PI) - 90.0F;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    /**
     * Ignored while attacking or howling; otherwise it restarts HURT even if a HURT or SNIFF track
     * is already running.
     */
    void playHurt() {
        if (activeAttack != null || howlTicks > 0 || !entity.m_6084_()) {
            return;
        }
        transientTicks = AnimationTrack.HURT.durationTicks();
        entity.setPrimaryTrack(AnimationTrack.HURT);
    }

    private void tickRest() {
        AnimationTrack track = entity.primaryAnimationTrack();
        boolean idleTrack = track == AnimationTrack.IDLE || track == AnimationTrack.REST;
        Vec3 movement = entity.m_20184_();
        // 0.0004 is 0.02 squared, compared against m_165925_ of the velocity.
        boolean stationary = movement.m_165925_() <= 0.0004D
                && (entity.m_20096_() || Math.abs(movement.f_82480_) <= 0.01D);
        boolean canRest = idleTrack
                && entity.m_9236_().m_46462_()
                && entity.m_5448_() == null
                && !entity.isGuarding()
                && !entity.m_20072_()
                && !hasActiveAttack()
                && howlTicks == 0
                && transientTicks == 0
                && entity.m_21573_().m_26571_()
                && stationary;
        // Any broken rest condition resets the counter and drops REST back to IDLE. While m_46462_
        // is false, an idle, stationary entity with no target has a 1-in-400 chance per tick to
        // SNIFF.
        if (!canRest) {
            stationaryIdleTicks = 0;
            if (track == AnimationTrack.REST) {
                entity.setPrimaryTrack(AnimationTrack.IDLE);
            }
            if (track == AnimationTrack.IDLE
                    && !entity.m_9236_().m_46462_()
                    && stationary
                    && entity.m_5448_() == null
                    && !entity.isGuarding()
                    && !isMovementLocked()
                    && entity.m_21573_().m_26571_()
                    && entity.m_217043_().m_188503_(400) == 0) {
                transientTicks = AnimationTrack.SNIFF.durationTicks();
                entity.setPrimaryTrack(AnimationTrack.SNIFF);
            }
            return;
        }
        // Resting needs 200 consecutive qualifying ticks; the cap keeps the counter bounded and
        // REST is set only once.
        stationaryIdleTicks = Math.min(200, stationaryIdleTicks + 1);
        if (stationaryIdleTicks >= 200 && track != AnimationTrack.REST) {
            entity.setPrimaryTrack(AnimationTrack.REST);
        }
    }

    /**
     * After a lunge, only downward vertical velocity is kept, so the entity falls rather than
     * carrying upward speed. blocked, grounded and landingProtection are left as they are.
     */
    private void finishAttack() {
        if (activeAttack == AnimationTrack.LUNGE_BITE) {
            entity.f_19789_ = 0.0F;
            entity.m_20256_(new Vec3(0.0D, Math.min(0.0D, verticalVelocity), 0.0D));
        }
        activeAttack = null;
        attackTarget = null;
        activeAttackTicks = 0;
        airborne = false;
        lungeDirection = Vec3.f_82478_;
        lungeDistance = 0.0D;
        if (entity.m_6084_()) {
            entity.setPrimaryTrack(AnimationTrack.IDLE);
        }
    }

    /**
     * The track returns to IDLE only if an attack, howl or transient track was actually running.
     */
    void interrupt() {
        boolean busy = activeAttack != null || howlTicks > 0 || transientTicks > 0;
        if (activeAttack != null) {
            finishAttack();
        }
        howlTicks = 0;
        transientTicks = 0;
        stationaryIdleTicks = 0;
        if (busy && entity.m_6084_()) {
            entity.setPrimaryTrack(AnimationTrack.IDLE);
        }
    }

    void onDeath() {
        interrupt();
        entity.setPrimaryTrack(AnimationTrack.DEATH);
    }

    void writeNbt(CompoundTag tag) {
        tag.m_128405_("WolfBiteCooldown", biteCooldown);
        tag.m_128405_("WolfLungeCooldown", lungeCooldown);
        tag.m_128379_("WolfLandingProtection", landingProtection);
    }

    void readNbt(CompoundTag tag) {
        // Stored values are clamped to their ranges, so a stored lunge cooldown of 999 becomes 50.
        biteCooldown = Mth.m_14045_(tag.m_128451_("WolfBiteCooldown"), 0, BITE_COOLDOWN_TICKS);
        lungeCooldown = Mth.m_14045_(tag.m_128451_("WolfLungeCooldown"), 0, LUNGE_COOLDOWN_TICKS);
        interrupt();
        // Restored after interrupt, so a reloaded entity still skips fall damage until it lands.
        landingProtection = tag.m_128471_("WolfLandingProtection");
        if (entity.m_21224_() || entity.f_20919_ > 0) {
            entity.setPrimaryTrack(
                    AnimationTrack.DEATH, Mth.m_14045_(entity.f_20919_, 0, DEATH_DURATION_TICKS));
        }
    }

    boolean isMovementLocked() {
        return activeAttack != null || howlTicks > 0;
    }

    boolean controlsLungeMotion() {
        return activeAttack == AnimationTrack.LUNGE_BITE;
    }

    boolean suppressesFallDamage() {
        // True for the whole lunge, and afterwards until landingProtection clears on landing.
        return controlsLungeMotion() || landingProtection;
    }

    boolean hasActiveAttack() {
        return activeAttack != null;
    }

    boolean isHowling() {
        return howlTicks > 0;
    }

    int activeAttackTicks() {
        return activeAttackTicks;
    }

    int biteCooldown() {
        return biteCooldown;
    }

    int lungeCooldown() {
        return lungeCooldown;
    }

    int stationaryIdleTicks() {
        return stationaryIdleTicks;
    }

    int settledHits() {
        return settledHits;
    }

    boolean lungeBlocked() {
        return blocked;
    }
}
