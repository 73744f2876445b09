/*
 * Runs a small server-side state machine for one Taibei Linghe beast, with a bite attack,
 * channelled actions (seed cast, guard, spirit sense, forage) and short transient animations
 * (hurt, sniff). Each begin method checks its preconditions, claims the state, sets the primary
 * animation track and locks movement. tickServer then advances whichever state is active, in the
 * priority channel, attack, transient, idle. Bite and guard cooldowns are the only values written
 * to NBT, and reading them back clears any in-flight action.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.event.MossJadeGuardHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Owns Taibei Linghe's transient combat/support state.
 *
 * <p>This class performs the state mutation and cross-system effects so damage,
 * movement locking, yaw settlement, animation switching, cooldown serialization,
 * and interruption live in one component.</p>
 */
final class TaibeiLingheCombatController {
    static final int DEATH_DURATION_TICKS = 30;
    static final int BITE_HIT_TICK = 8;
    static final int BITE_COOLDOWN_TICKS = 30;
    static final double BITE_REACH = 1.6;

    static final int CAST_SEED_LAUNCH_TICK = 12;

    static final int GUARD_ACTIVE_START_TICK = 5;
    static final int GUARD_ACTIVE_END_TICK = 65;
    static final int GUARD_COOLDOWN_TICKS = 700;
    static final float GUARD_DAMAGE_MULTIPLIER = 0.7F;
    static final double GUARD_HEAL_FRACTION_PER_SECOND = 0.02;

    static final int SENSE_GLOW_START_TICK = 9;
    static final int SENSE_GLOW_END_TICK = 53;
    static final int FORAGE_EAT_TICK = 44;

    /**
     * Squared speed threshold, which is 0.02 squared, below which the beast counts as at rest for
     * the idle sniff roll.
     */
    private static final double REST_MOTION_EPSILON_SQR = 0.0004;

    private final TaibeiLingheEntity entity;

    /**
     * Both cooldowns count down by one per server tick in tickServer and gate beginBite and
     * beginGuard while above zero.
     */
    private int biteCooldown;
    private int guardCooldown;
    /**
     * Remaining ticks of a hurt or sniff animation; while positive it locks movement and blocks
     * the idle sniff.
     */
    private int transientTicks;
    /**
     * channelTicks counts down from the track duration and ends the channel at zero, while
     * channelElapsed counts up from 0 and drives the per-tick events, so both move together.
     */
    private int channelTicks;
    private int channelElapsed;
    private @Nullable TaibeiLingheEntity.AnimationTrack channel;
    private @Nullable LivingEntity channelTarget;
    private boolean seedLaunched;
    private boolean plantEaten;
    private int activeAttackTicks;
    private int settledHits;
    private @Nullable TaibeiLingheEntity.AnimationTrack activeAttack;
    private @Nullable LivingEntity attackTarget;
    private boolean activeAttackLanded;
    /**
     * Increases on every successful beginGuard and is never reset here.
     */
    private int guardActivations;

    TaibeiLingheCombatController(TaibeiLingheEntity entity) {
        this.entity = entity;
    }

    void tickServer() {
        // Human form clears all combat state before the cooldowns are decremented, so cooldowns do
        // not run down in that form.
        if (entity.humanForm()) {
            interrupt();
            return;
        }
        if (TimeStasisHandler.isEntityStopped(entity)) {
            // Time stasis freezes cooldowns and the state machine.
            return;
        }
        if (biteCooldown > 0) {
            biteCooldown--;
        }
        if (guardCooldown > 0) {
            guardCooldown--;
        }
        // Cooldowns have already ticked at this point, so a restrained beast keeps recovering
        // while all of its actions are cancelled.
        if (BeastSpellCaster.isRestrained(entity)) {
            interrupt();
            entity.lockMovement();
            return;
        }
        if (!entity.m_6084_()) {
            // A dead entity keeps its terminal state.
            return;
        }
        // Only one branch runs per tick, so a channel takes priority over an attack, and both take
        // priority over the hurt or sniff countdown.
        if (channel != null) {
            tickChannel();
        } else if (activeAttack != null) {
            tickAttack();
        } else if (transientTicks > 0) {
            transientTicks--;
            entity.lockMovement();
            // The track is reset only on the tick the countdown reaches zero, so a transient
            // animation plays for exactly its track duration.
            if (transientTicks == 0) {
                entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.IDLE);
            }
        } else {
            tickIdleSniff();
        }
    }

    boolean beginBite(@Nullable LivingEntity target) {
        // The reach test compares against BITE_REACH squared (2.56), so the target must be within
        // 1.6 blocks when the bite starts.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_()
                || !entity.isValidThreat(target) || activeAttack != null
                || channel != null || BeastSpellCaster.isRestrained(entity)
                || TimeStasisHandler.isEntityStopped(entity)
                || biteCooldown > 0
                || entity.m_20280_(target) > BITE_REACH * BITE_REACH) return false;
        // When the m_6162_ check is true, the combat target set through m_6710_ is left unchanged,
        // but the bite still proceeds.
        if (!entity.m_6162_()) entity.m_6710_(target);
        attackTarget = target;
        faceTarget(target);
        activeAttack = TaibeiLingheEntity.AnimationTrack.BITE;
        activeAttackTicks = 0;
        activeAttackLanded = false;
        settledHits = 0;
        transientTicks = 0;
        // The cooldown starts on the first tick, so it overlaps the bite animation rather than
        // starting after it.
        biteCooldown = BITE_COOLDOWN_TICKS;
        entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.BITE);
        entity.lockMovement();
        return true;
    }

    private void tickAttack() {
        activeAttackTicks++;
        // Runs every attack tick so the beast does not path while its bite plays.
        entity.m_21573_().m_26573_();
        // Damage is attempted once, on tick 8, and the animation then continues until the BITE
        // track duration ends.
        if (activeAttackTicks == BITE_HIT_TICK && !activeAttackLanded) {
            activeAttackLanded = true;
            settleBite();
        }
        if (activeAttackTicks >= activeAttack.durationTicks()) {
            finishAttack();
        }
    }

    /**
     * Re-checks the target at impact time, including reach and the m_142582_ check, so a target
     * that moved away or broke the condition since beginBite takes no damage.
     */
    private boolean withinReach(@Nullable LivingEntity target) {
        return target != null && target.m_6084_() && entity.isValidThreat(target)
                && entity.m_20280_(target) <= BITE_REACH * BITE_REACH
                && entity.m_142582_(target);
    }

    private void settleBite() {
        if (!withinReach(attackTarget)) return;
        // Example: with an attack attribute of 4 and a bonus of 1, the damage is 5, or 3 when
        // m_6162_ is true (4 × 0.5 + 1).
        float multiplier = entity.m_6162_() ? 0.5F : 1.0F;
        float damage = (float) entity.m_21133_(Attributes.f_22281_) * multiplier
                + entity.beastAttackBonus();
        // Counted before m_6469_ runs, so settledHits records every in-reach strike even when the
        // target rejects the damage.
        settledHits++;
        // The sound plays only when m_6469_ returns true.
        if (!attackTarget.m_6469_(BeastStrikeKinds.mobStrike(entity, false), damage)) return;
        entity.m_5496_(SoundEvents.f_11945_, 0.8F,
                entity.m_6162_() ? 1.4F : 1.1F);
    }

    private void finishAttack() {
        activeAttack = null;
        attackTarget = null;
        activeAttackTicks = 0;
        if (entity.m_6084_()) entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.IDLE);
    }

    boolean beginSeedCast(@Nullable LivingEntity target) {
        if (!canOpenChannel() || !entity.isValidThreat(target)) return false;
        // A running bite or a hurt or sniff countdown is cancelled so the seed cast can own the
        // animation track.
        interruptAttackOnly();
        channel = TaibeiLingheEntity.AnimationTrack.CAST_SEED;
        channelTicks = TaibeiLingheEntity.AnimationTrack.CAST_SEED.durationTicks();
        channelElapsed = 0;
        channelTarget = target;
        seedLaunched = false;
        faceTarget(target);
        entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.CAST_SEED);
        entity.lockMovement();
        // The windup visuals start at once, while the seed itself is launched later in tickChannel
        // at CAST_SEED_LAUNCH_TICK.
        if (entity.m_9236_() instanceof ServerLevel server) {
            BeastSpellVfx.cast(server, entity)
                    .atSocket(Spell.MOSS_SEED_ENTANGLE)
                    .run(BeastSpellVfx.Program.MOSS_SEED_WINDUP);
        }
        return true;
    }

    boolean beginGuard() {
        // Unlike the other channels, guard has no target check and is refused only by state,
        // cooldown, restraint or stasis.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || channel != null
                || guardCooldown > 0
                || BeastSpellCaster.isRestrained(entity)
                || TimeStasisHandler.isEntityStopped(entity)) return false;
        interruptAttackOnly();
        channel = TaibeiLingheEntity.AnimationTrack.GUARD;
        channelTicks = TaibeiLingheEntity.AnimationTrack.GUARD.durationTicks();
        channelElapsed = 0;
        channelTarget = null;
        // The 700-tick cooldown and the activation counter are applied at the start, so an
        // interrupted guard still spends them.
        guardCooldown = GUARD_COOLDOWN_TICKS;
        guardActivations++;
        entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.GUARD);
        entity.lockMovement();
        return true;
    }

    boolean beginSpiritSense() {
        if (!canOpenChannel()) return false;
        channel = TaibeiLingheEntity.AnimationTrack.SPIRIT_SENSE;
        channelTicks = TaibeiLingheEntity.AnimationTrack.SPIRIT_SENSE.durationTicks();
        channelElapsed = 0;
        channelTarget = null;
        entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.SPIRIT_SENSE);
        entity.lockMovement();
        return true;
    }

    boolean beginForage() {
        if (!canOpenChannel()) return false;
        channel = TaibeiLingheEntity.AnimationTrack.FORAGE;
        channelTicks = TaibeiLingheEntity.AnimationTrack.FORAGE.durationTicks();
        channelElapsed = 0;
        channelTarget = null;
        plantEaten = false;
        entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.FORAGE);
        entity.lockMovement();
        return true;
    }

    private boolean canOpenChannel() {
        return !entity.m_9236_().f_46443_
                && entity.m_6084_()
                && channel == null
                && !BeastSpellCaster.isRestrained(entity)
                && !TimeStasisHandler.isEntityStopped(entity);
    }

    private void tickChannel() {
        channelElapsed++;
        channelTicks--;
        entity.lockMovement();
        switch (channel) {
            case CAST_SEED -> {
                // The beast keeps turning toward a living target until the launch, so the seed
                // leaves in the current direction.
                if (channelTarget != null && channelTarget.m_6084_()) {
                    faceTarget(channelTarget);
                }
                if (channelElapsed == CAST_SEED_LAUNCH_TICK && !seedLaunched) {
                    seedLaunched = true;
                    MossSeedEntangle.launchFromBeast(entity, channelTarget);
                }
            }
            case GUARD -> {
                // The heal fires at channelElapsed 25, 45 and 65, giving three heals of 2% of the
                // m_21233_ value each. Tick 5 opens the damage window but does not heal, because
                // of the strict greater-than.
                if (channelElapsed > GUARD_ACTIVE_START_TICK
                        && channelElapsed <= GUARD_ACTIVE_END_TICK
                        && (channelElapsed - GUARD_ACTIVE_START_TICK) % 20 == 0) {
                    entity.m_5634_((float) (entity.m_21233_() * GUARD_HEAL_FRACTION_PER_SECOND));
                }
                MossJadeGuardHandler.tickBeastVisuals(entity, channelElapsed);
            }
            case FORAGE -> {
                if (channelElapsed == FORAGE_EAT_TICK && !plantEaten) {
                    plantEaten = true;
                    entity.consumeForagePlant();
                }
            }
            default -> {
            }
        }
        // Checked after the per-tick events, so an event scheduled on the final tick still fires
        // before the channel closes.
        if (channelTicks <= 0) finishChannel();
    }

    private void finishChannel() {
        channel = null;
        channelTicks = 0;
        channelElapsed = 0;
        channelTarget = null;
        if (entity.m_6084_()) {
            entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.IDLE);
        }
    }

    /**
     * Returns 0.7 only while the guard window is active. For example, 10 incoming damage becomes 7
     * at channelElapsed 5 through 65, and stays 10 during the wind-up and wind-down of the guard.
     */
    float incomingDamageMultiplier() {
        return isGuardWindowActive() ? GUARD_DAMAGE_MULTIPLIER : 1.0F;
    }

    boolean isGuardWindowActive() {
        return channel == TaibeiLingheEntity.AnimationTrack.GUARD
                && channelElapsed >= GUARD_ACTIVE_START_TICK
                && channelElapsed <= GUARD_ACTIVE_END_TICK;
    }

    void playHurt() {
        // Hurt never overrides a bite or a channel, and a new hit restarts the countdown of a hurt
        // or sniff already playing.
        if (activeAttack != null || channel != null || !entity.m_6084_()) return;
        transientTicks = TaibeiLingheEntity.AnimationTrack.HURT.durationTicks();
        entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.HURT);
    }

    private void tickIdleSniff() {
        TaibeiLingheEntity.AnimationTrack track = entity.primaryAnimationTrack();
        Vec3 movement = entity.m_20184_();
        // A standing beast counts as stationary if it is at rest horizontally and either the
        // m_20096_ check passes or its vertical speed is within 0.01.
        boolean stationary = movement.m_165925_() <= REST_MOTION_EPSILON_SQR
                && (entity.m_20096_() || Math.abs(movement.f_82480_) <= 0.01);
        if (track != TaibeiLingheEntity.AnimationTrack.IDLE || !stationary
                || entity.m_5448_() != null
                || !entity.m_21573_().m_26571_()
                || entity.m_217043_().m_188503_(300) != 0) return;
        transientTicks = TaibeiLingheEntity.AnimationTrack.SNIFF.durationTicks();
        entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.SNIFF);
        entity.m_5496_(SoundEvents.f_11951_, 0.6F, 1.2F);
    }

    private void faceTarget(LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_());
        if (direction.m_165925_() < 1.0E-8) return;
        // Converts atan2(z, x) to degrees and subtracts 90. For example, a target straight along
        // +z gives 90 − 90 = 0, and one along +x gives −90.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_)
                * 180.0D / Math.PI) - 90.0F;
        entity.m_146922_(yaw);
        // The same yaw is written to all three rotation fields so the body and head snap together
        // instead of easing toward the target.
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    private void interruptAttackOnly() {
        if (activeAttack != null) finishAttack();
        transientTicks = 0;
    }

    void interrupt() {
        // The busy state is captured before clearing, so only a hurt or sniff countdown needs the
        // explicit IDLE reset below, because the finish methods already reset attack and channel.
        boolean busy = activeAttack != null || channel != null || transientTicks > 0;
        if (activeAttack != null) finishAttack();
        if (channel != null) finishChannel();
        transientTicks = 0;
        if (busy && entity.m_6084_()) {
            entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.IDLE);
        }
    }

    void onDeath() {
        interrupt();
        // Called after interrupt so the DEATH track is not replaced by IDLE.
        entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.DEATH);
    }

    void writeNbt(CompoundTag tag) {
        tag.m_128405_("LingheBiteCooldown", biteCooldown);
        tag.m_128405_("LingheGuardCooldown", guardCooldown);
    }

    void readNbt(CompoundTag tag) {
        // Stored values are clamped to their maximums. For example, a saved guard cooldown of 900
        // loads as 700, and a negative one loads as 0.
        biteCooldown = Mth.m_14045_(tag.m_128451_("LingheBiteCooldown"),
                0, BITE_COOLDOWN_TICKS);
        guardCooldown = Mth.m_14045_(tag.m_128451_("LingheGuardCooldown"),
                0, GUARD_COOLDOWN_TICKS);
        // Attack, channel and transient state are not saved, so anything in progress is cleared on
        // load.
        interrupt();
        // Resumes the death animation at f_20919_, clamped to 0 through 30, so a beast saved
        // mid-death continues from that point.
        if (entity.m_21224_() || entity.f_20919_ > 0) {
            entity.setPrimaryTrack(TaibeiLingheEntity.AnimationTrack.DEATH,
                    Mth.m_14045_(entity.f_20919_, 0, DEATH_DURATION_TICKS));
        }
    }

    /**
     * True exactly when tickServer would take the channel, attack or transient branch.
     */
    boolean isMovementLocked() { return activeAttack != null || channel != null || transientTicks > 0; }
    boolean hasActiveAttack() { return activeAttack != null; }
    boolean isChanneling() { return channel != null; }
    boolean isCastingSeed() { return channel == TaibeiLingheEntity.AnimationTrack.CAST_SEED; }
    boolean isGuarding() { return channel == TaibeiLingheEntity.AnimationTrack.GUARD; }
    boolean isSensing() { return channel == TaibeiLingheEntity.AnimationTrack.SPIRIT_SENSE; }
    boolean isForaging() { return channel == TaibeiLingheEntity.AnimationTrack.FORAGE; }
    int channelElapsed() { return channelElapsed; }
    int activeAttackTicks() { return activeAttackTicks; }
    int biteCooldown() { return biteCooldown; }
    int guardCooldown() { return guardCooldown; }
    int guardActivations() { return guardActivations; }
    int settledHits() { return settledHits; }
    boolean seedLaunched() { return seedLaunched; }

}
