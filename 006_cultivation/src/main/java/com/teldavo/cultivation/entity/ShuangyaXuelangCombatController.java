/*
 * Runs this wolf's server-side combat and idle behaviour one tick at a time: cooldowns, bite and
 * lunge attacks, howls, short hurt and sniff tracks, and moving into and out of REST. tickServer
 * is the per-tick entry point. It gives a howl priority over an attack, and an attack over a
 * transient track, then runs tickRest. beginAttack, beginHowl and playHurt start timed states that
 * tickServer counts down, while finishAttack, interrupt and onDeath end them and reset the primary
 * animation track. A lunge moves the entity itself in short collision-checked steps, and
 * landingProtection zeroes f_19789_ until the wolf is back on the ground.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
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

/**
 * Every timer and flag here belongs to the single entity passed to the constructor; nothing is
 * shared between wolves.
 */
final class ShuangyaXuelangCombatController {
    /**
     * readNbt uses this only to clamp f_20919_ when it restores a DEATH track after loading.
     */
    static final int DEATH_DURATION_TICKS = 24;
    /**
     * activeAttackTicks is incremented before this is compared, so the bite settles on the sixth
     * call to tickAttack.
     */
    static final int BITE_HIT_TICK = 6;
    static final int BITE_COOLDOWN_TICKS = 20;
    static final int LUNGE_COOLDOWN_TICKS = 50;
    static final float LUNGE_DAMAGE_MULTIPLIER = 1.4F;
    static final int LUNGE_SLOW_TICKS = 40;
    /**
     * Always compared squared against m_20280_, so the real limit is 2.2 * 2.2 = 4.84.
     */
    static final double BITE_REACH = 2.2D;
    /**
     * Lunge range is measured on the flattened offset, so a height difference between wolf and
     * target does not count.
     */
    static final double LUNGE_MIN_RANGE = 2.5D;
    static final double LUNGE_MAX_RANGE = 6.0D;

    /**
     * A move of 0.5 is split into ceil(0.5 / 0.2) = 3 steps of about 0.167 each.
     */
    private static final double COLLISION_SEGMENT_LENGTH = 0.2D;
    /**
     * After take-off at 0.35 the next vertical speed is (0.35 - 0.08) * 0.98 = 0.2646.
     */
    private static final double GRAVITY = 0.08D;
    private static final double VERTICAL_DRAG = 0.98D;
    /**
     * Compared against m_165925_ of the motion, so a speed of exactly 0.02 per tick still counts
     * as stationary.
     */
    private static final double REST_MOTION_EPSILON_SQR = 4.0E-4D;

    private final ShuangyaXuelangEntity entity;
    private int biteCooldown;
    private int lungeCooldown;
    private int howlTicks;
    private int transientTicks;
    private int stationaryIdleTicks;
    private int activeAttackTicks;
    /**
     * Counts hits that were in reach when settled, including hits the target then refused through
     * m_6469_.
     */
    private int settledHits;
    @Nullable
    private ShuangyaXuelangEntity.AnimationTrack activeAttack;
    @Nullable
    private LivingEntity attackTarget;
    private boolean activeAttackLanded;
    /**
     * Holds a unit vector during a lunge; finishAttack resets it to zero.
     */
    private Vec3 lungeDirection = Vec3.f_82478_;
    private double lungeDistance;
    private double verticalVelocity;
    private boolean airborne;
    private boolean grounded;
    /**
     * Stays set after finishAttack so lungeBlocked can report it; it is cleared only when the next
     * lunge begins.
     */
    private boolean blocked;
    /**
     * Saved to NBT. It is cleared only in tickServer, once the wolf is on the ground and no lunge
     * is running.
     */
    private boolean landingProtection;

    ShuangyaXuelangCombatController(ShuangyaXuelangEntity entity) {
        this.entity = entity;
    }

    void tickServer() {
        if (entity.humanForm()) {
            interrupt();
            return;
        }
        // While time stasis holds the entity, cooldowns, attacks, howls and rest transitions
        // do not advance, and no velocity or AI state is touched.
        if (TimeStasisHandler.isEntityStopped(entity)) {
            return;
        }
        // Cooldowns still count down while the wolf is restrained or m_6084_ is false; they do not
        // count down in human form or during stasis.
        if (biteCooldown > 0) {
            biteCooldown--;
        }
        if (lungeCooldown > 0) {
            lungeCooldown--;
        }
        // A restraint cancels any attack or howl again on every tick it lasts, so nothing can
        // resume partway through.
        if (BeastSpellCaster.isRestrained(entity)) {
            interrupt();
            entity.lockMovement();
            return;
        }
        if (!entity.m_6084_()) {
            return;
        }
        if (landingProtection) {
            entity.f_19789_ = 0.0F;
            // The lunge is excluded because the wolf stands on the ground during its wind-up, and
            // the flag must outlast the jump.
            if (entity.m_20096_() && activeAttack != ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE) {
                landingProtection = false;
            }
        }
        // Only one of these three timers advances per tick, in this order of priority.
        if (howlTicks > 0) {
            howlTicks--;
            entity.lockMovement();
            if (howlTicks == 0) {
                entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.IDLE);
            }
        } else if (activeAttack != null) {
            tickAttack();
        } else if (transientTicks > 0) {
            transientTicks--;
            if (transientTicks == 0) {
                entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.IDLE);
            }
        }
        // tickRest also runs on ticks where a howl, attack or transient track was just handled.
        tickRest();
    }

    boolean beginAttack(ShuangyaXuelangEntity.AnimationTrack track, @Nullable LivingEntity target) {
        // Because && binds tighter than ||, the final clause rejects every track other than BITE
        // and LUNGE_BITE.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || !entity.isValidThreat(target)
                || activeAttack != null || howlTicks > 0 || BeastSpellCaster.isRestrained(entity)
                || TimeStasisHandler.isEntityStopped(entity)
                || track != ShuangyaXuelangEntity.AnimationTrack.BITE
                && track != ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE) {
            return false;
        }
        if (track == ShuangyaXuelangEntity.AnimationTrack.BITE
                && (biteCooldown > 0 || entity.m_20280_(target) > BITE_REACH * BITE_REACH)) {
            return false;
        }
        if (track == ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE) {
            // Flattens the offset by zeroing y. For example, an offset of (3, 0, 4) gives distance
            // 5, which is within 2.5..6, so lungeDirection becomes (0.6, 0, 0.8).
            Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            double distance = direction.m_82553_();
            if (entity.m_6162_() || lungeCooldown > 0 || !entity.m_20096_()
                    || distance < LUNGE_MIN_RANGE || distance > LUNGE_MAX_RANGE
                    || !entity.m_142582_(target)) {
                return false;
            }
            lungeDirection = direction.m_82490_(1.0D / distance);
            lungeDistance = distance;
            verticalVelocity = 0.0D;
            blocked = false;
            grounded = false;
            airborne = false;
            // Set at the start so the wolf is covered from the moment it commits, not only from
            // take-off.
            landingProtection = true;
            faceLunge();
        }
        if (!entity.m_6162_()) {
            entity.m_6710_(target);
        }
        attackTarget = target;
        if (track == ShuangyaXuelangEntity.AnimationTrack.BITE) {
            faceTarget(target);
        }
        activeAttack = track;
        activeAttackTicks = 0;
        activeAttackLanded = false;
        settledHits = 0;
        // Clears any hurt or sniff countdown so it cannot restore IDLE in the middle of the
        // attack.
        transientTicks = 0;
        // Cooldowns start when the attack starts, whether or not it later lands.
        if (track == ShuangyaXuelangEntity.AnimationTrack.BITE) {
            biteCooldown = BITE_COOLDOWN_TICKS;
        } else {
            lungeCooldown = LUNGE_COOLDOWN_TICKS;
        }
        entity.setPrimaryTrack(track);
        entity.lockMovement();
        return true;
    }

    boolean canBeginHowl() {
        return !entity.m_9236_().f_46443_ && entity.m_6084_() && !entity.m_6162_()
                && activeAttack == null && howlTicks == 0 && !BeastSpellCaster.isRestrained(entity)
                && !TimeStasisHandler.isEntityStopped(entity);
    }

    void beginHowl() {
        if (!canBeginHowl()) {
            return;
        }
        // tickServer counts this down, locks movement meanwhile, and restores IDLE when it reaches
        // zero.
        howlTicks = ShuangyaXuelangEntity.AnimationTrack.HOWL.durationTicks();
        transientTicks = 0;
        if (entity.m_5448_() != null) {
            faceTarget(entity.m_5448_());
        }
        entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.HOWL);
        entity.lockMovement();
    }

    private void tickAttack() {
        activeAttackTicks++;
        entity.m_21573_().m_26573_();
        if (activeAttack == ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE) {
            tickLunge();
            // tickLunge may have ended the attack through finishAttack, and activeAttack is then
            // null, so durationTicks below must not run.
            if (activeAttack == null) {
                return;
            }
            // The lunge can land only on ticks 13 to 15, and only once. If the target is never
            // within reach in that window, no damage is dealt.
            if (!activeAttackLanded && activeAttackTicks >= 13 && activeAttackTicks <= 15
                    && withinReach(attackTarget)) {
                activeAttackLanded = true;
                settleHit(true);
            }
        } else if (activeAttackTicks == BITE_HIT_TICK && !activeAttackLanded) {
            activeAttackLanded = true;
            settleHit(false);
        }
        if (activeAttackTicks >= activeAttack.durationTicks()) {
            finishAttack();
        }
    }

    private void tickLunge() {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        faceLunge();
        entity.m_20256_(Vec3.f_82478_);
        // Ticks 1 to 4 are wind-up: the wolf faces along the lunge with zero velocity and does not
        // move.
        if (activeAttackTicks < 5) {
            return;
        }
        // Take-off tick: this tick only sets the upward speed and plays the sound, with no
        // horizontal movement.
        if (activeAttackTicks == 5) {
            landingProtection = true;
            airborne = true;
            verticalVelocity = 0.35D;
            entity.m_6853_(false);
            entity.m_5496_(SoundEvents.f_12619_, 0.8F, 0.85F);
            return;
        }

        // This tick's forward share is the difference between consecutive values of
        // forwardFraction. Negative differences are clamped to zero when the step is scaled by
        // lungeDistance.
        double forwardFraction = ShuangyaXuelangLungeMotion.forwardFraction(activeAttackTicks)
                - ShuangyaXuelangLungeMotion.forwardFraction(activeAttackTicks - 1);
        Vec3 desired = lungeDirection.m_82490_(Math.max(0.0D, forwardFraction * lungeDistance))
                .m_82520_(0.0D, grounded ? 0.0D : verticalVelocity, 0.0D);
        int segments = Math.max(1, (int) Math.ceil(desired.m_82553_() / COLLISION_SEGMENT_LENGTH));
        Vec3 step = desired.m_82490_(1.0D / segments);
        for (int i = 0; i < segments; i++) {
            AABB moved = entity.m_20191_().m_82383_(step);
            // Moving into a box whose nearby chunks are not resident ends the lunge and marks it
            // blocked.
            if (!residentBox(level, moved)) {
                blocked = true;
                finishAttack();
                return;
            }
            if (level.m_45756_(entity, moved)) {
                entity.m_6478_(MoverType.SELF, step);
                continue;
            }
            // The full step collided. When falling, the code tries only the vertical part if the
            // horizontal part is clear, then stops stepping for this tick.
            Vec3 horizontal = new Vec3(step.f_82479_, 0.0D, step.f_82481_);
            boolean horizontalClear = level.m_45756_(entity, entity.m_20191_().m_82383_(horizontal));
            if (step.f_82480_ < 0.0D && horizontalClear) {
                entity.m_6478_(MoverType.SELF, new Vec3(0.0D, step.f_82480_, 0.0D));
                grounded = entity.m_20096_() || entity.f_19863_;
                if (grounded) {
                    airborne = false;
                    entity.f_19789_ = 0.0F;
                    // Touching down before the tick-13 hit window ends the lunge early without a
                    // hit.
                    if (activeAttackTicks < 13) {
                        finishAttack();
                    }
                }
                break;
            } else {
                // Any other collision ends the lunge and marks it blocked.
                blocked = true;
                finishAttack();
                return;
            }
        }
        // Vertical speed stays zero once grounded; otherwise gravity and drag apply for the next
        // tick.
        verticalVelocity = grounded ? 0.0D : (verticalVelocity - GRAVITY) * VERTICAL_DRAG;
        entity.f_19789_ = 0.0F;
    }

    private static boolean residentBox(ServerLevel level, AABB box) {
        // Each edge is widened by one block before the shift by 4. For example, minX 15.3 gives
        // floor(14.3) = 14 >> 4 = 0, and maxX 16.2 gives 17 >> 4 = 1, so chunks 0 to 1 are
        // checked.
        int minChunkX = Mth.m_14107_(box.f_82288_ - 1.0D) >> 4;
        int maxChunkX = Mth.m_14107_(box.f_82291_ + 1.0D) >> 4;
        int minChunkZ = Mth.m_14107_(box.f_82290_ - 1.0D) >> 4;
        int maxChunkZ = Mth.m_14107_(box.f_82293_ + 1.0D) >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (!ChunkResidency.isResident(level, x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shares the squared BITE_REACH limit with beginAttack and adds the m_142582_ check, so a
     * target can be in range yet still be missed.
     */
    private boolean withinReach(@Nullable LivingEntity target) {
        return target != null && target.m_6084_() && entity.isValidThreat(target)
                && entity.m_20280_(target) <= BITE_REACH * BITE_REACH
                && entity.m_142582_(target);
    }

    private void settleHit(boolean lunge) {
        if (!withinReach(attackTarget)) {
            return;
        }
        // The 0.5 for m_6162_ takes priority over the lunge multiplier. For example, an attribute
        // of 6 gives 6 * 1.4 = 8.4 on a lunge, plus beastAttackBonus.
        float multiplier = entity.m_6162_() ? 0.5F : lunge ? LUNGE_DAMAGE_MULTIPLIER : 1.0F;
        float damage = (float) entity.m_21133_(Attributes.f_22281_) * multiplier
                + entity.beastAttackBonus();
        settledHits++;
        // settledHits has already counted this attempt; the sound and slow are skipped when
        // m_6469_ returns false.
        if (!attackTarget.m_6469_(BeastStrikeKinds.mobStrike(entity, false), damage)) {
            return;
        }
        if (lunge) {
            ImmortalBodyEffects.add(attackTarget, new MobEffectInstance(MobEffects.f_19597_,
                    LUNGE_SLOW_TICKS, 0), entity);
        }
        entity.m_5496_(SoundEvents.f_11945_, 0.9F, entity.m_6162_() ? 1.3F : 0.85F);
    }

    private void faceLunge() {
        // Converts the radians result of m_14136_(z, x) to degrees and subtracts 90, then writes
        // the same yaw to all three facing fields.
        float yaw = (float) (Mth.m_14136_(lungeDirection.f_82481_, lungeDirection.f_82479_)
                * 180.0D / Math.PI) - 90.0F;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    private void faceTarget(LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_());
        // With almost no horizontal offset the angle is meaningless, so the current facing is
        // kept.
        if (direction.m_165925_() < 1.0E-8D) {
            return;
        }
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_)
                * 180.0D / Math.PI) - 90.0F;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    void playHurt() {
        // Hurt is ignored during attacks and howls. Otherwise transientTicks makes tickServer
        // return to IDLE after the HURT duration.
        if (activeAttack != null || howlTicks > 0 || !entity.m_6084_()) {
            return;
        }
        transientTicks = ShuangyaXuelangEntity.AnimationTrack.HURT.durationTicks();
        entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.HURT);
    }

    private void tickRest() {
        ShuangyaXuelangEntity.AnimationTrack track = entity.primaryAnimationTrack();
        boolean idleTrack = track == ShuangyaXuelangEntity.AnimationTrack.IDLE
                || track == ShuangyaXuelangEntity.AnimationTrack.REST;
        Vec3 movement = entity.m_20184_();
        boolean stationary = movement.m_165925_() <= REST_MOTION_EPSILON_SQR
                && (entity.m_20096_() || Math.abs(movement.f_82480_) <= 0.01D);
        // Resting needs m_46462_ to be true. The sniff branch below needs it false, so a wolf that
        // can rest never sniffs.
        boolean canRest = idleTrack && entity.m_9236_().m_46462_() && entity.m_5448_() == null
                && !entity.isGuarding() && !entity.m_20072_() && !hasActiveAttack()
                && howlTicks == 0 && transientTicks == 0 && entity.m_21573_().m_26571_()
                && stationary;
        if (!canRest) {
            stationaryIdleTicks = 0;
            if (track == ShuangyaXuelangEntity.AnimationTrack.REST) {
                entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.IDLE);
            }
            if (track == ShuangyaXuelangEntity.AnimationTrack.IDLE && !entity.m_9236_().m_46462_()
                    && stationary && entity.m_5448_() == null && !entity.isGuarding()
                    && !isMovementLocked() && entity.m_21573_().m_26571_()
                    && entity.m_217043_().m_188503_(400) == 0) {
                transientTicks = ShuangyaXuelangEntity.AnimationTrack.SNIFF.durationTicks();
                entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.SNIFF);
            }
            return;
        }
        // Capped at the threshold so the counter cannot grow without bound while the wolf rests.
        stationaryIdleTicks = Math.min(ShuangyaXuelangEntity.REST_IDLE_THRESHOLD_TICKS, stationaryIdleTicks + 1);
        if (stationaryIdleTicks >= ShuangyaXuelangEntity.REST_IDLE_THRESHOLD_TICKS
                && track != ShuangyaXuelangEntity.AnimationTrack.REST) {
            entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.REST);
        }
    }

    private void finishAttack() {
        if (activeAttack == ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE) {
            entity.f_19789_ = 0.0F;
            // Only downward speed is kept: a verticalVelocity of 0.2 leaves 0, while -0.3 keeps
            // the wolf falling at -0.3.
            entity.m_20256_(new Vec3(0.0D, Math.min(0.0D, verticalVelocity), 0.0D));
        }
        activeAttack = null;
        attackTarget = null;
        activeAttackTicks = 0;
        airborne = false;
        lungeDirection = Vec3.f_82478_;
        lungeDistance = 0.0D;
        if (entity.m_6084_()) {
            entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.IDLE);
        }
    }

    void interrupt() {
        // Captured before the reset so IDLE is set only when something was actually running.
        boolean busy = activeAttack != null || howlTicks > 0 || transientTicks > 0;
        if (activeAttack != null) {
            finishAttack();
        }
        howlTicks = 0;
        transientTicks = 0;
        stationaryIdleTicks = 0;
        if (busy && entity.m_6084_()) {
            entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.IDLE);
        }
    }

    void onDeath() {
        interrupt();
        // DEATH overrides the IDLE track that interrupt may have set.
        entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.DEATH);
    }

    void writeNbt(CompoundTag tag) {
        // Only the two cooldowns and landingProtection are saved; attacks, howls and transient
        // tracks are not.
        tag.m_128405_("WolfBiteCooldown", biteCooldown);
        tag.m_128405_("WolfLungeCooldown", lungeCooldown);
        tag.m_128379_("WolfLandingProtection", landingProtection);
    }

    void readNbt(CompoundTag tag) {
        // Clamps loaded values to their normal ranges, so a saved lunge cooldown of 500 becomes
        // 50.
        biteCooldown = Mth.m_14045_(tag.m_128451_("WolfBiteCooldown"), 0, BITE_COOLDOWN_TICKS);
        lungeCooldown = Mth.m_14045_(tag.m_128451_("WolfLungeCooldown"), 0, LUNGE_COOLDOWN_TICKS);
        // Clears any runtime state before landingProtection is restored, so a loaded wolf never
        // resumes an attack.
        interrupt();
        landingProtection = tag.m_128471_("WolfLandingProtection");
        if (entity.m_21224_() || entity.f_20919_ > 0) {
            // Restores the death pose at the saved f_20919_ position, clamped to 0..24.
            entity.setPrimaryTrack(ShuangyaXuelangEntity.AnimationTrack.DEATH,
                    Mth.m_14045_(entity.f_20919_, 0, DEATH_DURATION_TICKS));
        }
    }

    boolean isMovementLocked() {
        // tickRest reads this to block sniffing during attacks and howls.
        return activeAttack != null || howlTicks > 0;
    }

    boolean controlsLungeMotion() {
        return activeAttack == ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE;
    }

    boolean suppressesFallDamage() {
        // Covers both the lunge itself and the time after it until the wolf is grounded.
        return controlsLungeMotion() || landingProtection;
    }

    boolean hasActiveAttack() { return activeAttack != null; }
    boolean isHowling() { return howlTicks > 0; }
    int activeAttackTicks() { return activeAttackTicks; }
    int biteCooldown() { return biteCooldown; }
    int lungeCooldown() { return lungeCooldown; }
    int stationaryIdleTicks() { return stationaryIdleTicks; }
    int settledHits() { return settledHits; }
    boolean lungeBlocked() { return blocked; }
}
