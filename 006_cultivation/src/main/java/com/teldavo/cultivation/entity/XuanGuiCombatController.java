/*
 * Runs the Xuan'gui's server-side combat cycle one tick at a time: a timed shell retreat followed
 * by an emerge phase, three cooldown-gated melee attacks with a delayed hit frame, a short hurt
 * track, and an idle-to-rest switch. tickServer runs cooldowns, then defense, then attack, then
 * the hurt track, then rest, so each later stage sees the lock and attack state the earlier ones
 * just set. The shell and emerge counters also act as a movement lock that blocks new attacks and
 * cancels running ones. Phase changes are shown by setting the entity's primary animation track.
 * The shell and cooldown counters are saved to NBT and clamped when loaded.
 */
package com.teldavo.cultivation.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tick-level state for the Xuan'gui shell defense, its bite, slam and charge attacks,
 * and the transient hurt and rest animation tracks.
 */
final class XuanGuiCombatController {
    static final int EMERGE_DURATION_TICKS = 14;
    static final int HURT_DURATION_TICKS = 7;
    static final int DEATH_DURATION_TICKS = 36;
    static final int BITE_DURATION_TICKS = 13;
    static final int BITE_HIT_TICK = 7;
    static final int BITE_COOLDOWN_TICKS = 24;
    static final double BITE_REACH = 2.45D;
    static final int SLAM_DURATION_TICKS = 30;
    static final int SLAM_HIT_TICK = 17;
    static final int SLAM_COOLDOWN_TICKS = 70;
    static final double SLAM_REACH = 3.2D;
    static final float SLAM_DAMAGE_MULTIPLIER = 1.25F;
    static final float CHARGE_DAMAGE_MULTIPLIER = 1.5F;
    static final double SLAM_KNOCKBACK = 0.75D;
    static final double CHARGE_KNOCKBACK = 1.05D;
    static final int CHARGE_DURATION_TICKS = 22;
    static final int CHARGE_HIT_TICK = 13;
    static final int CHARGE_COOLDOWN_TICKS = 90;
    static final double CHARGE_REACH = 3.55D;
    static final double CHARGE_START_RANGE = 10.0D;
    static final double CHARGE_RUSH_STEP = 0.55D;
    /**
     * Squared horizontal speed limit, so resting allows at most 0.02 blocks per tick of sideways
     * motion.
     */
    private static final double REST_MOTION_EPSILON_SQR = 4.0E-4D;
    /**
     * Keys for the six counters saved by writeNbt; attack progress and the hurt and rest counters
     * are not saved.
     */
    private static final String NBT_SHELL_TICKS = "ShellTicks";
    private static final String NBT_SHELL_COOLDOWN = "ShellCooldown";
    private static final String NBT_EMERGE_TICKS = "EmergeTicks";
    private static final String NBT_BITE_COOLDOWN = "BiteCooldown";
    private static final String NBT_SLAM_COOLDOWN = "SlamCooldown";
    private static final String NBT_CHARGE_COOLDOWN = "ChargeCooldown";

    private final XuanGuiEntity entity;
    /**
     * Counts down the shell retreat; above zero means retracted and movement locked.
     */
    private int shellTicksRemaining;
    private int shellCooldown;
    /**
     * Counts down the emerge phase that starts when the shell ends; it also locks movement.
     */
    private int emergeTicksRemaining;
    private int biteCooldown;
    private int slamCooldown;
    private int chargeCooldown;
    /**
     * Ticks left on the hurt track before it returns to IDLE.
     */
    private int transientTrackTicks;
    /**
     * Consecutive ticks on which the rest conditions held, capped at the entity's rest threshold.
     */
    private int stationaryIdleTicks;
    @Nullable
    private XuanGuiEntity.AnimationTrack activeAttack;
    /**
     * Ticks since the attack began, compared with its hit tick and with its track's duration.
     */
    private int activeAttackTicks;
    /**
     * Set once the hit frame has been settled, so damage is tried at most once per attack even
     * when it misses.
     */
    private boolean activeAttackLanded;

    XuanGuiCombatController(XuanGuiEntity entity) {
        this.entity = entity;
    }

    /**
     * In human form, shell, emerge, attack and hurt state are cleared every tick and the shell
     * flag is synced off. Restraint ends a running attack but lets the cooldown and shell timers
     * keep running.
     */
    void tickServer() {
        if (this.entity.humanForm()) {
            this.cancelActiveAttack();
            this.shellTicksRemaining = 0;
            this.emergeTicksRemaining = 0;
            this.transientTrackTicks = 0;
            this.entity.syncShellState(false, 0);
            return;
        }
        this.tickCooldowns();
        this.tickDefenseState();
        if (BeastSpellCaster.isRestrained(this.entity)) {
            if (this.activeAttack != null) {
                this.finishActiveAttack();
            }
        } else {
            this.tickAttackState();
        }
        this.tickTransientTrack();
        this.tickRestState();
    }

    /**
     * Requires the server side, a shell not on cooldown, a shell not already active, and a living
     * entity.
     */
    boolean canBeginShellDefense() {
        return !this.entity.m_9236_().f_46443_ && this.shellCooldown <= 0 && this.shellTicksRemaining <= 0
                && this.entity.m_6084_();
    }

    /**
     * Returns false with no side effects when the checks fail. On success the shell timer and its
     * cooldown both start, so the cooldown runs down during the retreat itself.
     */
    boolean beginShellDefense() {
        if (!this.canBeginShellDefense()) {
            return false;
        }
        // Going into the shell interrupts any attack and the hurt track.
        this.cancelActiveAttack();
        this.transientTrackTicks = 0;
        this.shellTicksRemaining = XuanGuiEntity.SHELL_DURATION_TICKS;
        this.shellCooldown = XuanGuiEntity.SHELL_COOLDOWN_TICKS;
        this.emergeTicksRemaining = 0;
        this.entity.syncShellState(true, this.shellTicksRemaining);
        this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.RETRACT);
        this.entity.lockMovement();
        this.entity.m_5496_(SoundEvents.f_12346_, 0.85F, 0.65F);
        return true;
    }

    /**
     * Rejects null or dead targets, a dead or movement-locked entity, an attack already running,
     * non-attack tracks and attacks still on cooldown. On success the cooldown starts at once, the
     * target is set, navigation is stopped and the aggressive flag is cleared; tickAttackState
     * applies the hit later.
     */
    boolean beginAttack(XuanGuiEntity.AnimationTrack track, @Nullable LivingEntity target) {
        if (this.entity.m_9236_().f_46443_ || target == null || !target.m_6084_() || !this.entity.m_6084_()
                || this.isMovementLocked()
                || this.activeAttack != null || !isAttackTrack(track) || this.attackCooldown(track) > 0) {
            return false;
        }
        this.entity.m_6710_(target);
        this.activeAttack = track;
        this.activeAttackTicks = 0;
        this.activeAttackLanded = false;
        this.transientTrackTicks = 0;
        this.setAttackCooldown(track);
        this.entity.setPrimaryTrack(track);
        this.entity.m_21573_().m_26573_();
        this.entity.m_6858_(false);
        return true;
    }

    /**
     * The hurt track plays only when the entity is exposed, so the call does nothing during the
     * shell or emerge phases. It interrupts any running attack, so an attack whose hit frame has
     * not yet come deals no damage, but its cooldown stays spent.
     */
    void playHurtTrackIfExposed() {
        if (this.isRetracted() || this.emergeTicksRemaining > 0) {
            return;
        }
        this.cancelActiveAttack();
        this.transientTrackTicks = HURT_DURATION_TICKS;
        this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.HURT);
    }

    /**
     * Clears attack, shell, emerge and hurt state so none of their countdowns replaces the DEATH
     * track.
     */
    void onDeath() {
        this.cancelActiveAttack();
        this.shellTicksRemaining = 0;
        this.emergeTicksRemaining = 0;
        this.transientTrackTicks = 0;
        this.entity.syncShellState(false, 0);
        this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.DEATH);
    }

    /**
     * Only the six counters are saved; after loading, the running attack, the hurt ticks and the
     * rest count all start fresh.
     */
    void writeNbt(CompoundTag tag) {
        tag.m_128405_(NBT_SHELL_TICKS, this.shellTicksRemaining);
        tag.m_128405_(NBT_SHELL_COOLDOWN, this.shellCooldown);
        tag.m_128405_(NBT_EMERGE_TICKS, this.emergeTicksRemaining);
        tag.m_128405_(NBT_BITE_COOLDOWN, this.biteCooldown);
        tag.m_128405_(NBT_SLAM_COOLDOWN, this.slamCooldown);
        tag.m_128405_(NBT_CHARGE_COOLDOWN, this.chargeCooldown);
    }

    /**
     * Each counter is clamped to the range from 0 to its full length, so a stored ShellTicks of
     * 500 becomes SHELL_DURATION_TICKS and a negative value becomes 0. A running attack is dropped
     * rather than resumed. The shell flag is then resynced and the track rebuilt from the
     * counters.
     */
    void readNbt(CompoundTag tag) {
        this.shellTicksRemaining = Mth.m_14045_(tag.m_128451_(NBT_SHELL_TICKS), 0, XuanGuiEntity.SHELL_DURATION_TICKS);
        this.shellCooldown = Mth.m_14045_(tag.m_128451_(NBT_SHELL_COOLDOWN), 0, XuanGuiEntity.SHELL_COOLDOWN_TICKS);
        this.emergeTicksRemaining = Mth.m_14045_(tag.m_128451_(NBT_EMERGE_TICKS), 0, EMERGE_DURATION_TICKS);
        this.biteCooldown = Mth.m_14045_(tag.m_128451_(NBT_BITE_COOLDOWN), 0, BITE_COOLDOWN_TICKS);
        this.slamCooldown = Mth.m_14045_(tag.m_128451_(NBT_SLAM_COOLDOWN), 0, SLAM_COOLDOWN_TICKS);
        this.chargeCooldown = Mth.m_14045_(tag.m_128451_(NBT_CHARGE_COOLDOWN), 0, CHARGE_COOLDOWN_TICKS);
        this.cancelActiveAttack();
        this.transientTrackTicks = 0;
        this.entity.syncShellState(this.shellTicksRemaining > 0, this.shellTicksRemaining);
        this.restoreSavedPrimaryTrack();
    }

    /**
     * Picks the track by priority: dying first, then shell, then emerge, then IDLE. The offset
     * passed with a track is the number of ticks already played; for example, 5 emerge ticks left
     * gives EMERGE at 14 − 5 = 9. Death time is clamped to the 36-tick death track.
     */
    private void restoreSavedPrimaryTrack() {
        if (this.entity.m_21224_() || this.entity.f_20919_ > 0) {
            this.shellTicksRemaining = 0;
            this.emergeTicksRemaining = 0;
            this.entity.syncShellState(false, 0);
            this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.DEATH,
                    Mth.m_14045_(this.entity.f_20919_, 0, DEATH_DURATION_TICKS));
        } else if (this.shellTicksRemaining > 0) {
            this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.RETRACT,
                    XuanGuiEntity.SHELL_DURATION_TICKS - this.shellTicksRemaining);
        } else if (this.emergeTicksRemaining > 0) {
            this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.EMERGE,
                    EMERGE_DURATION_TICKS - this.emergeTicksRemaining);
        } else {
            this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
        }
    }

    /**
     * Each cooldown counts down to 0 and stays there; they keep ticking while retracted or
     * restrained.
     */
    private void tickCooldowns() {
        if (this.shellCooldown > 0) {
            this.shellCooldown--;
        }
        if (this.biteCooldown > 0) {
            this.biteCooldown--;
        }
        if (this.slamCooldown > 0) {
            this.slamCooldown--;
        }
        if (this.chargeCooldown > 0) {
            this.chargeCooldown--;
        }
    }

    /**
     * Shell and emerge run one after the other. The shell tick that reaches 0 starts the 14-tick
     * emerge and returns, so emerge counting begins on the next tick. Movement is locked again on
     * every tick of both phases. At the end of emerge, IDLE is restored only if no attack holds
     * the track and the entity is alive.
     */
    private void tickDefenseState() {
        if (this.shellTicksRemaining > 0) {
            this.shellTicksRemaining--;
            this.entity.syncShellState(this.shellTicksRemaining > 0, this.shellTicksRemaining);
            this.entity.lockMovement();
            if (this.shellTicksRemaining == 0) {
                this.beginEmerge();
            }
            return;
        }
        if (this.emergeTicksRemaining <= 0) {
            return;
        }
        this.emergeTicksRemaining--;
        this.entity.lockMovement();
        if (this.emergeTicksRemaining == 0 && this.activeAttack == null && this.entity.m_6084_()) {
            this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
        }
    }

    private void beginEmerge() {
        this.emergeTicksRemaining = EMERGE_DURATION_TICKS;
        this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.EMERGE);
        this.entity.m_5496_(SoundEvents.f_11680_, 0.7F, 0.8F);
    }

    /**
     * Each tick advances the attack by one. A CHARGE_IMPACT rushes toward the target on ticks 1 to
     * 12. The hit then settles once, on the first tick at or past the hit tick (for example tick 7
     * of a bite). The attack ends when the count reaches the track's duration. If a movement lock
     * holds, the attack is cancelled without restoring IDLE.
     */
    private void tickAttackState() {
        if (this.activeAttack == null || !this.entity.m_6084_()) {
            return;
        }
        if (this.isMovementLocked()) {
            this.cancelActiveAttack();
            return;
        }
        this.activeAttackTicks++;
        // The target is read again every tick, so the hit goes to whatever target is set when the
        // hit frame arrives.
        LivingEntity target = this.entity.m_5448_();
        if (this.activeAttack == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT
                && this.activeAttackTicks < CHARGE_HIT_TICK) {
            this.tickChargeApproach(target);
        }
        if (!this.activeAttackLanded && this.activeAttackTicks >= attackHitTick(this.activeAttack)) {
            this.activeAttackLanded = true;
            this.settleAttackHit(this.activeAttack, target);
        }
        if (this.activeAttack != null && this.activeAttackTicks >= this.activeAttack.durationTicks()) {
            this.finishActiveAttack();
        }
    }

    private void finishActiveAttack() {
        this.cancelActiveAttack();
        this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
    }

    /**
     * Counts down only while no attack runs, movement is unlocked and the entity is alive; at zero
     * the track returns to IDLE.
     */
    private void tickTransientTrack() {
        if (this.transientTrackTicks <= 0 || this.activeAttack != null || this.isMovementLocked()
                || !this.entity.m_6084_()) {
            return;
        }
        this.transientTrackTicks--;
        if (this.transientTrackTicks == 0) {
            this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
        }
    }

    /**
     * Rest builds up only on ticks when canAccumulateRest holds. Any failing tick resets the count
     * and, if REST was showing, drops back to IDLE. Reaching the threshold switches to REST, and
     * the count stays capped there.
     */
    private void tickRestState() {
        XuanGuiEntity.AnimationTrack track = this.entity.primaryAnimationTrack();
        if (!this.canAccumulateRest(track)) {
            this.stationaryIdleTicks = 0;
            if (track == XuanGuiEntity.AnimationTrack.REST && this.entity.m_6084_()) {
                this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
            }
            return;
        }
        if (this.stationaryIdleTicks < XuanGuiEntity.REST_IDLE_THRESHOLD_TICKS) {
            this.stationaryIdleTicks++;
        }
        if (this.stationaryIdleTicks == XuanGuiEntity.REST_IDLE_THRESHOLD_TICKS
                && track != XuanGuiEntity.AnimationTrack.REST) {
            this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.REST);
        }
    }

    /**
     * Needs an IDLE or REST track, a living entity with no target, out of water, with no attack,
     * no movement lock, no hurt ticks left, finished navigation and near-zero motion.
     */
    private boolean canAccumulateRest(XuanGuiEntity.AnimationTrack track) {
        return (track == XuanGuiEntity.AnimationTrack.IDLE || track == XuanGuiEntity.AnimationTrack.REST)
                && this.entity.m_6084_() && this.entity.m_5448_() == null && !this.entity.m_20072_()
                && this.activeAttack == null && !this.isMovementLocked()
                && this.transientTrackTicks <= 0 && this.entity.m_21573_().m_26571_()
                && this.isStationaryForRest();
    }

    /**
     * Speed is compared squared: 0.02 blocks per tick gives 0.0004, exactly the limit. When not on
     * the ground, vertical speed up to 0.01 is still accepted.
     */
    private boolean isStationaryForRest() {
        Vec3 movement = this.entity.m_20184_();
        double horizontalSpeedSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        return horizontalSpeedSqr <= REST_MOTION_EPSILON_SQR
                && (this.entity.m_20096_() || Math.abs(movement.f_82480_) <= 0.01D);
    }

    /**
     * Only clears the attack fields; each caller decides which track to show next.
     */
    private void cancelActiveAttack() {
        this.activeAttack = null;
        this.activeAttackTicks = 0;
        this.activeAttackLanded = false;
    }

    /**
     * Needs a server level, a living target in line of sight, and reach checked at the attack's
     * own range. Damage is the attack attribute times the track multiplier plus the beast bonus;
     * for example, 6 × 1.25 + 0 = 7.5 for a slam. Slam and charge count as blunt strikes.
     */
    private void settleAttackHit(XuanGuiEntity.AnimationTrack track, @Nullable LivingEntity target) {
        if (!(this.entity.m_9236_() instanceof ServerLevel) || target == null || !target.m_6084_()
                || !this.entity.m_142582_(target)) {
            return;
        }
        // The hit lands only if the target is still within the attack's reach.
        if (!BeastPlayerAttackRules.withinReach(this.entity, target, attackReach(track))) {
            return;
        }
        float damage = (float) this.entity.m_21133_(Attributes.f_22281_) * attackDamageMultiplier(track)
                + this.entity.beastAttackBonus();
        boolean blunt = track == XuanGuiEntity.AnimationTrack.SLAM
                || track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT;
        // Knockback and the hit sound follow only when the target actually accepted the damage.
        if (!target.m_6469_(BeastStrikeKinds.mobStrike(this.entity, blunt), damage)) {
            return;
        }
        if (track == XuanGuiEntity.AnimationTrack.SLAM || track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT) {
            Vec3 away = target.m_20182_().m_82546_(this.entity.m_20182_());
            double strength = track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT
                    ? CHARGE_KNOCKBACK : SLAM_KNOCKBACK;
            // Knockback pushes opposite to the x and z it is given, so passing the negated offset
            // sends the target straight away from the Xuan'gui.
            target.m_147240_(strength, -away.f_82479_, -away.f_82481_);
        }
        this.entity.m_5496_(track == XuanGuiEntity.AnimationTrack.BITE
                ? SoundEvents.f_11945_ : SoundEvents.f_12057_,
                track == XuanGuiEntity.AnimationTrack.BITE ? 0.8F : 1.05F,
                track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT ? 0.62F : 0.78F);
    }

    /**
     * stopDistance is half the sum of the two widths plus 0.1. With widths 1.2 and 0.6 it is 1.0,
     * so at 5 blocks the step is 0.55, but at 1.3 blocks it is only 0.3 and the rush ends at
     * contact. The vertical offset is zeroed, and a step is taken only where the moved box has no
     * collision.
     */
    private void tickChargeApproach(@Nullable LivingEntity target) {
        if (!(this.entity.m_9236_() instanceof ServerLevel server) || target == null || !target.m_6084_()) {
            return;
        }
        // Rush horizontally toward the target, stopping at body contact; if the full step
        // would collide, try a half step instead.
        Vec3 horizontal = target.m_20182_().m_82546_(this.entity.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        double distance = horizontal.m_82553_();
        double stopDistance = (this.entity.m_20205_() + target.m_20205_()) * 0.5D + 0.1D;
        if (distance <= stopDistance || distance < 1.0E-5D) {
            return;
        }
        Vec3 step = horizontal.m_82490_(Math.min(CHARGE_RUSH_STEP, distance - stopDistance) / distance);
        if (server.m_45756_(this.entity, this.entity.m_20191_().m_82383_(step))) {
            this.entity.m_6478_(MoverType.SELF, step);
        } else {
            Vec3 halfStep = step.m_82490_(0.5D);
            if (server.m_45756_(this.entity, this.entity.m_20191_().m_82383_(halfStep))) {
                this.entity.m_6478_(MoverType.SELF, halfStep);
            }
        }
    }

    /**
     * Holds through both the shell and the emerge phase; while it holds, attacks cannot start and
     * running ones are cancelled.
     */
    boolean isMovementLocked() {
        return this.shellTicksRemaining > 0 || this.emergeTicksRemaining > 0;
    }

    boolean isRetracted() {
        return this.shellTicksRemaining > 0;
    }

    int shellTicksRemaining() {
        return this.shellTicksRemaining;
    }

    int shellCooldown() {
        return this.shellCooldown;
    }

    int biteCooldown() {
        return this.biteCooldown;
    }

    int slamCooldown() {
        return this.slamCooldown;
    }

    int chargeCooldown() {
        return this.chargeCooldown;
    }

    boolean hasActiveAttack() {
        return this.activeAttack != null;
    }

    int activeAttackTicks() {
        return this.activeAttackTicks;
    }

    int stationaryIdleTicks() {
        return this.stationaryIdleTicks;
    }

    /**
     * Non-attack tracks report Integer.MAX_VALUE, so they always read as cooling down.
     */
    private int attackCooldown(XuanGuiEntity.AnimationTrack track) {
        return switch (track) {
            case BITE -> this.biteCooldown;
            case SLAM -> this.slamCooldown;
            case CHARGE_IMPACT -> this.chargeCooldown;
            default -> Integer.MAX_VALUE;
        };
    }

    /**
     * Tracks other than the three attacks set no cooldown.
     */
    private void setAttackCooldown(XuanGuiEntity.AnimationTrack track) {
        switch (track) {
            case BITE -> this.biteCooldown = BITE_COOLDOWN_TICKS;
            case SLAM -> this.slamCooldown = SLAM_COOLDOWN_TICKS;
            case CHARGE_IMPACT -> this.chargeCooldown = CHARGE_COOLDOWN_TICKS;
            default -> {}
        }
    }

    private static boolean isAttackTrack(XuanGuiEntity.AnimationTrack track) {
        return track == XuanGuiEntity.AnimationTrack.BITE
                || track == XuanGuiEntity.AnimationTrack.SLAM
                || track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT;
    }

    /**
     * Integer.MAX_VALUE for other tracks means their hit frame is never reached.
     */
    private static int attackHitTick(XuanGuiEntity.AnimationTrack track) {
        return switch (track) {
            case BITE -> BITE_HIT_TICK;
            case SLAM -> SLAM_HIT_TICK;
            case CHARGE_IMPACT -> CHARGE_HIT_TICK;
            default -> Integer.MAX_VALUE;
        };
    }

    /**
     * Visible in the package; non-attack tracks get a reach of 0.
     */
    static double attackReach(XuanGuiEntity.AnimationTrack track) {
        return switch (track) {
            case BITE -> BITE_REACH;
            case SLAM -> SLAM_REACH;
            case CHARGE_IMPACT -> CHARGE_REACH;
            default -> 0.0D;
        };
    }

    /**
     * A bite gets multiplier 1, so it deals plain attack damage.
     */
    private static float attackDamageMultiplier(XuanGuiEntity.AnimationTrack track) {
        return switch (track) {
            case SLAM -> SLAM_DAMAGE_MULTIPLIER;
            case CHARGE_IMPACT -> CHARGE_DAMAGE_MULTIPLIER;
            default -> 1.0F;
        };
    }
}
