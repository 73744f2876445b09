/*
 * Builds the goal set for the Qingxiao Yulin and the helpers its goals rely on. registerGoals
 * installs the combat goal at the top priority, then breeding, parent following, the idle routine,
 * strolling and looking, plus a hurt-by target goal. Breeding, following and strolling are wrapped
 * so they cannot start or continue while movement is locked, and strolling and the idle routine
 * also require idle(). CombatGoal's tick makes one attempt after another and returns after the
 * first that starts, using leapLandingPosition and leapLandingStandable to gate the leap.
 * IdleBehaviorGoal advances its animation phases through nextIdlePhase until that returns null.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Goals of a Qingxiao Yulin. A target inside {@link QingxiaoYulinEntity#maxRetaliationDistanceSqr()}
 * is fought: the beast arts are tried by distance, the rear attacks answer a threat behind it, a
 * long leap is used when worthwhile, and only then does it chase. It sprints beyond
 * {@link #SPRINT_DISTANCE_SQR}.
 */
public final class QingxiaoYulinAi {
    static final double STROLL_SPEED = 0.85D;
    static final int STROLL_INTERVAL_TICKS = 120;
    static final double CHASE_SPEED = 1.0D;
    static final double CHASE_SPRINT_SPEED = 1.2D;
    /**
     * Compared with squared distance, so the beast sprints once the target is more than 4 blocks
     * away.
     */
    static final double SPRINT_DISTANCE_SQR = 16.0D;
    /**
     * Arts are considered only on ticks where the tick counter is a multiple of 10.
     */
    static final int ART_DECISION_INTERVAL_TICKS = 10;
    static final int REAR_SCAN_INTERVAL_TICKS = 5;
    static final int ROAR_CHANCE_PERCENT = 20;
    /**
     * Initial and minimum wait, in canUse checks, before the idle routine may start.
     */
    static final int IDLE_COOLDOWN_TICKS = 200;
    /**
     * Upper bound for the random extra wait; after each run the cooldown lands between 200 and
     * 599.
     */
    static final int IDLE_COOLDOWN_JITTER_TICKS = 400;
    static final double HALO_ENGAGE_DISTANCE = 7.5D;

    private QingxiaoYulinAi() {
    }

    /**
     * Lower numbers win, so combat pre-empts every other goal sharing its MOVE and LOOK flags.
     */
    static void registerGoals(QingxiaoYulinEntity entity, GoalSelector goalSelector, GoalSelector targetSelector) {
        goalSelector.m_25352_(1, new CombatGoal(entity));
        goalSelector.m_25352_(2, new BreedGoal(entity, 0.9D) {
            @Override
            public boolean m_8036_() {
                // The lock is checked first, so the base condition is not evaluated at all while
                // locked.
                return !entity.isMovementLocked() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !entity.isMovementLocked() && super.m_8045_();
            }
        });
        goalSelector.m_25352_(3, new FollowParentGoal(entity, 1.05D) {
            @Override
            public boolean m_8036_() {
                return !entity.isMovementLocked() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !entity.isMovementLocked() && super.m_8045_();
            }
        });
        goalSelector.m_25352_(4, new IdleBehaviorGoal(entity));
        goalSelector.m_25352_(5, new RandomStrollGoal(entity, STROLL_SPEED, STROLL_INTERVAL_TICKS) {
            @Override
            public boolean m_8036_() {
                return idle(entity) && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return idle(entity) && super.m_8045_();
            }
        });
        goalSelector.m_25352_(6, new LookAtPlayerGoal(entity, Player.class, 12.0F));
        goalSelector.m_25352_(7, new RandomLookAroundGoal(entity));
        targetSelector.m_25352_(1, new HurtByTargetGoal(entity) {
            @Override
            public boolean m_8036_() {
                // Only an attacker accepted by isValidThreat is taken as the target, and only
                // while m_6162_ is false.
                return !entity.m_6162_() && entity.isValidThreat(entity.m_21188_()) && super.m_8036_();
            }
        });
    }

    /**
     * Shared gate for the idle routine and strolling: no target, no movement lock and not
     * restrained by a spell.
     */
    private static boolean idle(QingxiaoYulinEntity entity) {
        return entity.m_5448_() == null && !entity.isMovementLocked() && !BeastSpellCaster.isRestrained(entity);
    }

    /**
     * {@code true} for a standable, <em>resident</em> spot: solid footing, no fluid at the feet and
     * nothing collidable in the feet block.
     */
    public static boolean leapLandingStandable(@Nullable ServerLevel level, @Nullable Vec3 landing) {
        if (level == null || landing == null) {
            return false;
        }
        // The feet block contains the landing point, and the ground is the block below it.
        BlockPos feet = BlockPos.m_274446_(landing);
        BlockPos ground = feet.m_7495_();
        // Residency is checked before any block or fluid read, so neither position is read from a
        // chunk that is not resident.
        if (!ChunkResidency.isResident(level, feet) || !ChunkResidency.isResident(level, ground)) {
            return false;
        }
        BlockState underfoot = level.m_8055_(ground);
        // The ground's top face must be sturdy; a partial block or air fails here.
        if (!underfoot.m_60783_(level, ground, Direction.UP)) {
            return false;
        }
        // Any fluid at the feet, even a shallow one, rejects the landing.
        if (!level.m_6425_(feet).m_76178_()) {
            return false;
        }
        // The feet block must have an empty collision shape, so grass passes and a slab does not.
        return level.m_8055_(feet).m_60812_(level, feet).m_83281_();
    }

    /**
     * The landing twelve blocks horizontally toward the focus, or the beast's own position when the
     * focus is directly above or below it.
     */
    public static Vec3 leapLandingPosition(LivingEntity beast, LivingEntity focus) {
        // The Y component is zeroed, so the landing keeps the beast's own height whatever the
        // focus's height.
        Vec3 toward = focus.m_20182_().m_82546_(beast.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // This avoids normalizing a zero vector when the focus is straight above or below.
        if (toward.m_82556_() < 1.0E-6D) {
            return beast.m_20182_();
        }
        // The leap is always 12 blocks long, even past a closer focus. Example: beast at (0,64,0)
        // and focus at (3,70,4) give a horizontal offset of (3,0,4), which has length 5, unit
        // (0.6,0,0.8), and a landing at (7.2,64,9.6).
        return beast.m_20182_().m_82549_(toward.m_82541_().m_82490_(12.0D));
    }

    /**
     * The next phase of the resting routine.
     *
     * @return the following phase, or {@code null} once the routine is complete
     */
    @Nullable
    public static QingxiaoYulinEntity.AnimationTrack nextIdlePhase(@Nullable QingxiaoYulinEntity.AnimationTrack current) {
        if (current == null) {
            return null;
        }
        // GRAZE and REST_EXIT end the routine; resting runs REST_ENTER, then REST, then REST_EXIT.
        return switch (current) {
            case REST_ENTER -> QingxiaoYulinEntity.AnimationTrack.REST;
            case REST -> QingxiaoYulinEntity.AnimationTrack.REST_EXIT;
            default -> null;
        };
    }

    /** Exposes the idle routine for game tests. */
    public static Goal idleBehaviorGoalForGameTest(QingxiaoYulinEntity entity) {
        return new IdleBehaviorGoal(entity);
    }

    /**
     * Idle routine between fights: on the ground, out of water and with nothing else to do, the beast
     * either grazes or lies down to rest and gets up again.
     */
    private static final class IdleBehaviorGoal extends Goal {
        private final QingxiaoYulinEntity entity;
        /**
         * Counts down only in canUse calls that pass idle(), so time spent fighting or locked does
         * not shorten it.
         */
        private int cooldown;
        @Nullable
        private QingxiaoYulinEntity.AnimationTrack phase;
        private int phaseTicks;

        IdleBehaviorGoal(QingxiaoYulinEntity entity) {
            this.entity = entity;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            this.cooldown = IDLE_COOLDOWN_TICKS;
        }

        @Override
        public boolean m_8036_() {
            if (!idle(this.entity)) {
                return false;
            }
            if (this.cooldown > 0) {
                --this.cooldown;
                return false;
            }
            return this.entity.m_20096_() && !this.entity.m_20069_();
        }

        @Override
        public boolean m_8045_() {
            return this.phase != null && idle(this.entity);
        }

        /**
         * Requests a tick every game tick, so the phase countdown matches animation durations.
         */
        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            // A coin flip picks grazing or the start of resting.
            this.phase = this.entity.m_217043_().m_188499_()
                ? QingxiaoYulinEntity.AnimationTrack.GRAZE : QingxiaoYulinEntity.AnimationTrack.REST_ENTER;
            this.phaseTicks = this.phase.durationTicks();
            // Navigation is stopped so the beast does not walk while the animation plays.
            this.entity.m_21573_().m_26573_();
            this.entity.setPrimaryTrack(this.phase);
        }

        @Override
        public void m_8037_() {
            // Navigation is stopped again every tick in case something else set a path during the
            // phase.
            this.entity.m_21573_().m_26573_();
            // The pre-decrement gives each phase exactly its duration in ticks; a duration of 0 or
            // less advances on the first tick.
            if (this.phase == null || --this.phaseTicks > 0) {
                return;
            }
            this.phase = nextIdlePhase(this.phase);
            // When the routine completes, the phase stays null and canContinueToUse ends the goal.
            if (this.phase == null) {
                return;
            }
            this.phaseTicks = this.phase.durationTicks();
            this.entity.setPrimaryTrack(this.phase);
        }

        @Override
        public void m_8041_() {
            this.phase = null;
            this.phaseTicks = 0;
            this.cooldown = IDLE_COOLDOWN_TICKS + this.entity.m_217043_().m_188503_(IDLE_COOLDOWN_JITTER_TICKS);
            // The locomotion track is restored only on the server side for a living beast,
            // replacing the last idle animation.
            if (this.entity.m_6084_() && !this.entity.m_9236_().f_46443_) {
                this.entity.refreshLocomotionTrack();
            }
        }
    }

    private static final class CombatGoal extends Goal {
        private final QingxiaoYulinEntity entity;
        @Nullable
        private LivingEntity announcedFor;

        CombatGoal(QingxiaoYulinEntity entity) {
            this.entity = entity;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The distance cap makes the beast give up a target that has fled far enough, even if
            // it is still a valid threat.
            return !this.entity.m_6162_() && this.entity.isValidThreat(this.entity.m_5448_())
                && this.entity.m_20280_(this.entity.m_5448_()) <= QingxiaoYulinEntity.maxRetaliationDistanceSqr();
        }

        @Override
        public boolean m_8045_() {
            // Keep fighting while the start conditions hold.
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            this.entity.m_21573_().m_26573_();
            // Clears the sprint flag that the chase may have set.
            this.entity.m_6858_(false);
            // Resetting this lets the next engagement alert again, even against the same target.
            this.announcedFor = null;
            // Drop the target once it no longer qualifies for retaliation.
            if (!m_8036_()) {
                this.entity.m_6710_(null);
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.entity.m_5448_();
            if (target == null || !this.entity.isValidThreat(target)) {
                return;
            }
            // Looking at the target happens even while movement is locked or restrained.
            this.entity.m_21563_().m_24960_(target, 40.0F, 30.0F);
            if (!this.entity.isMovementLocked() && !BeastSpellCaster.isRestrained(this.entity)) {
                // Only server levels run the attack chain; elsewhere the tick ends here.
                if (!(this.entity.m_9236_() instanceof ServerLevel level)) {
                    return;
                }
                // Alert once per new target, sometimes with a roar.
                if (this.announcedFor != target) {
                    // Set before beginAlert, so an alert that does not start is not retried for
                    // this target.
                    this.announcedFor = target;
                    // The roar is chosen when a draw from 0 to 99 falls below 20, which is a 20
                    // percent chance.
                    if (this.entity.beginAlert(this.entity.m_217043_().m_188503_(100) < ROAR_CHANCE_PERCENT)) {
                        return;
                    }
                }
                // Computed once and reused by the art ranges and the sprint decision.
                double distanceSqr = this.entity.m_20280_(target);
                if (this.entity.beginAntlerStrike(target)) {
                    return;
                }
                // Divine arts are considered on their own cadence.
                if (this.entity.f_19797_ % ART_DECISION_INTERVAL_TICKS == 0 && tryDivineArt(target, distanceSqr)) {
                    return;
                }
                // Rear stomp and tail sweep answer threats behind the beast.
                if (this.entity.f_19797_ % REAR_SCAN_INTERVAL_TICKS == 0) {
                    // The stomp is tried before the sweep, so it wins when both are ready and a
                    // threat qualifies for both.
                    if (this.entity.rearStompReady()
                        && this.entity.hasThreatBehind(60.0D,
                            YulinMotionRules.timeline(YulinMotionRules.Attack.REAR_STOMP).reach())
                        && this.entity.beginRearStomp(target)) {
                        return;
                    }
                    if (this.entity.tailSweepReady()
                        && this.entity.hasThreatBehind(125.0D,
                            YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP).reach())
                        && this.entity.beginTailSweep(target)) {
                        return;
                    }
                }
                // Leap only onto a landing proven standable.
                if (this.entity.longLeapReady()
                    && YulinMotionRules.leapWorthwhile(this.entity.m_20270_(target))
                    && leapLandingStandable(level, leapLandingPosition(this.entity, target))
                    && this.entity.beginLongLeap(target)) {
                    return;
                }
                // Don't path toward a target whose chunk isn't resident.
                if (!ChunkResidency.isResident(level, target.m_20183_())) {
                    return;
                }
                // Far: sprint. Near: close at the normal chase speed.
                boolean quickstep = distanceSqr > SPRINT_DISTANCE_SQR;
                this.entity.m_6858_(quickstep);
                this.entity.m_21573_().m_5624_(target, quickstep ? CHASE_SPRINT_SPEED : CHASE_SPEED);
                return;
            }
            // While locked or restrained, the beast either has movement locked or, when it drives
            // its own motion, just has its path cleared.
            if (!this.entity.drivesOwnMotion()) {
                this.entity.lockMovement();
            } else {
                this.entity.m_21573_().m_26573_();
            }
        }

        /**
         * Tries the divine arts nearest range first: Tayun Quake within 7 blocks, Yulin Halo within
         * {@link #HALO_ENGAGE_DISTANCE}, Qingxiao Howl within 10 blocks.
         */
        private boolean tryDivineArt(LivingEntity target, double distanceSqr) {
            // Ranges are compared as squares: 7 blocks gives 49, the halo gives 56.25 and the howl
            // gives 100. At 6 blocks all three qualify and the quake is tried first; at 8 blocks
            // only the howl does.
            double quakeReach = 7.0D;
            if (distanceSqr <= quakeReach * quakeReach
                && entity.knowsSpell(Spell.TAYUN_QUAKE)
                && BeastSpellCaster.tryCast(entity, Spell.TAYUN_QUAKE)) {
                return true;
            }
            if (distanceSqr <= HALO_ENGAGE_DISTANCE * HALO_ENGAGE_DISTANCE
                && entity.knowsSpell(Spell.YULIN_HALO)
                && BeastSpellCaster.tryCast(entity, Spell.YULIN_HALO)) {
                return true;
            }
            double roarReach = 10.0D;
            return distanceSqr <= roarReach * roarReach
                && entity.knowsSpell(Spell.QINGXIAO_HOWL)
                && BeastSpellCaster.tryCast(entity, Spell.QINGXIAO_HOWL);
        }
    }
}
