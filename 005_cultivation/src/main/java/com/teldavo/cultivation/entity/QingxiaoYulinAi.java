/*
 * Sets up the beast's goal and target selectors and holds the helpers those goals share.
 * registerGoals ranks combat first, then breeding, following a parent, idle animations, strolling
 * and looking around. Each movement goal is gated on the movement lock or on idle(), so combat or
 * restraint shuts the idle ones off. The target selector picks up an attacker only when
 * isValidThreat accepts it. CombatGoal runs every tick and picks at most one action per tick in a
 * fixed order: leap, restraint handling, alert, antler strike, divine arts, rear attacks, long
 * leap, and finally chasing.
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
 * Goal composition: combat, idle life, movement, and divine-art timing stay
 * as explicit priorities.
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
     * Divine arts are considered only on ticks whose tick count is a multiple of 10.
     */
    static final int ART_DECISION_INTERVAL_TICKS = 10;
    static final int REAR_SCAN_INTERVAL_TICKS = 5;
    /**
     * Compared with a draw from 0 to 99, so draws 0 to 19 give a roar, a 20 percent chance.
     */
    static final int ROAR_CHANCE_PERCENT = 20;
    static final int IDLE_COOLDOWN_TICKS = 200;
    /**
     * Added as a random bound, so a fresh idle cooldown lies between 200 and 599.
     */
    static final int IDLE_COOLDOWN_JITTER_TICKS = 400;
    /**
     * Squared in tryDivineArt, so the halo reaches a squared distance of 56.25.
     */
    static final double HALO_ENGAGE_DISTANCE = 7.5D;

    private QingxiaoYulinAi() {
    }

    /**
     * Lower numbers win, so CombatGoal at priority 1 takes MOVE and LOOK away from the idle goals
     * whenever it can run.
     */
    static void registerGoals(QingxiaoYulinEntity entity, GoalSelector goals, GoalSelector targets) {
        goals.m_25352_(1, new CombatGoal(entity));
        // Both the start and continue checks test the lock, so a lock applied mid-breeding ends
        // the breeding goal.
        goals.m_25352_(2, new BreedGoal(entity, 0.9D) {
            @Override
            public boolean m_8036_() {
                return !entity.isMovementLocked() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !entity.isMovementLocked() && super.m_8045_();
            }
        });
        goals.m_25352_(3, new FollowParentGoal(entity, 1.05D) {
            @Override
            public boolean m_8036_() {
                return !entity.isMovementLocked() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !entity.isMovementLocked() && super.m_8045_();
            }
        });
        goals.m_25352_(4, new IdleBehaviorGoal(entity));
        // The stroll uses the same idle() test as IdleBehaviorGoal, so it never runs while a
        // target is set or the beast is restrained.
        goals.m_25352_(5, new RandomStrollGoal(entity, STROLL_SPEED, STROLL_INTERVAL_TICKS) {
            @Override
            public boolean m_8036_() {
                return idle(entity) && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return idle(entity) && super.m_8045_();
            }
        });
        goals.m_25352_(6, new LookAtPlayerGoal(entity, Player.class, 12.0F));
        goals.m_25352_(7, new RandomLookAroundGoal(entity));
        // Retaliation is skipped when m_6162_ is true, or when isValidThreat rejects the entity
        // from m_21188_.
        targets.m_25352_(1, new HurtByTargetGoal(entity) {
            @Override
            public boolean m_8036_() {
                return !entity.m_6162_()
                        && entity.isValidThreat(entity.m_21188_())
                        && super.m_8036_();
            }
        });
    }

    /**
     * A null target, no movement lock and no restraint are all required.
     */
    private static boolean idle(QingxiaoYulinEntity entity) {
        return entity.m_5448_() == null
                && !entity.isMovementLocked()
                && !BeastSpellCaster.isRestrained(entity);
    }

    /**
     * A leap landing is refused when either block is in an unloaded chunk,
     * the floor is not sturdy on top, the landing block holds fluid, or it
     * has a collision shape.
     */
    public static boolean leapLandingStandable(@Nullable ServerLevel level, @Nullable Vec3 intentLanding) {
        if (level == null || intentLanding == null) {
            return false;
        }
        // Flooring the vector gives the block that holds the landing point, and the block below it
        // serves as the floor.
        BlockPos landing = BlockPos.m_274446_(intentLanding);
        BlockPos below = landing.m_7495_();
        // Residency is checked first, so the block and fluid reads below never reach into an
        // unloaded chunk.
        if (!ChunkResidency.isResident(level, landing) || !ChunkResidency.isResident(level, below)) {
            return false;
        }
        BlockState floor = level.m_8055_(below);
        if (!floor.m_60783_(level, below, Direction.UP)) {
            return false;
        }
        if (!level.m_6425_(landing).m_76178_()) {
            return false;
        }
        return level.m_8055_(landing).m_60812_(level, landing).m_83281_();
    }

    /**
     * The landing point is always 12 blocks along the horizontal line to the target, at the
     * beast's own height, so it can lie past the target. For example, a beast at (0,64,0) and a
     * target at (3,70,4) give a flat vector (3,0,4) of length 5, and the landing is (7.2,64,9.6).
     */
    public static Vec3 leapLandingPosition(LivingEntity entity, LivingEntity target) {
        Vec3 toTarget = target.m_20182_().m_82546_(entity.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // A target almost straight above or below leaves a near-zero flat vector that cannot be
        // normalised, so the beast's own position is returned instead.
        if (toTarget.m_82556_() < 1.0E-6D) {
            return entity.m_20182_();
        }
        return entity.m_20182_().m_82549_(toTarget.m_82541_().m_82490_(12.0D));
    }

    /**
     * The rest chain goes REST_ENTER to REST to REST_EXIT and then ends. GRAZE and any other track
     * end after a single phase.
     */
    @Nullable
    public static QingxiaoYulinEntity.AnimationTrack nextIdlePhase(
            @Nullable QingxiaoYulinEntity.AnimationTrack phase) {
        if (phase == null) {
            return null;
        }
        return switch (phase) {
            case REST_ENTER -> QingxiaoYulinEntity.AnimationTrack.REST;
            case REST -> QingxiaoYulinEntity.AnimationTrack.REST_EXIT;
            default -> null;
        };
    }

    public static Goal idleBehaviorGoalForGameTest(QingxiaoYulinEntity entity) {
        return new IdleBehaviorGoal(entity);
    }

    /**
     * A null phase means no idle animation is running. The cooldown counts start checks made while
     * idle, not game ticks.
     */
    private static final class IdleBehaviorGoal extends Goal {
        private final QingxiaoYulinEntity entity;
        private int cooldown;
        @Nullable
        private QingxiaoYulinEntity.AnimationTrack phase;
        private int phaseTicks;

        IdleBehaviorGoal(QingxiaoYulinEntity entity) {
            this.entity = entity;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            this.cooldown = IDLE_COOLDOWN_TICKS;
        }

        @Override
        public boolean m_8036_() {
            if (!idle(this.entity)) {
                return false;
            }
            // The cooldown drops only on calls where the beast is idle. Once it reaches zero, the
            // goal starts only if m_20096_ is true and m_20069_ is false.
            if (this.cooldown > 0) {
                this.cooldown--;
                return false;
            }
            return this.entity.m_20096_() && !this.entity.m_20069_();
        }

        @Override
        public boolean m_8045_() {
            // The phase becomes null when nextIdlePhase ends the chain, and that stops the goal.
            return this.phase != null && idle(this.entity);
        }

        @Override
        public boolean m_183429_() {
            // Ticking every tick keeps phaseTicks in step with the animation durations.
            return true;
        }

        @Override
        public void m_8056_() {
            // A coin flip chooses between a single graze and the three-step rest chain.
            this.phase = this.entity.m_217043_().m_188499_()
                    ? QingxiaoYulinEntity.AnimationTrack.GRAZE
                    : QingxiaoYulinEntity.AnimationTrack.REST_ENTER;
            this.phaseTicks = this.phase.durationTicks();
            this.entity.m_21573_().m_26573_();
            this.entity.setPrimaryTrack(this.phase);
        }

        @Override
        public void m_8037_() {
            this.entity.m_21573_().m_26573_();
            // The pre-decrement advances a phase on its Nth tick. A 20-tick phase moves on during
            // its 20th tick, and a duration of 1 or less moves on during the first tick.
            if (this.phase == null || --this.phaseTicks > 0) {
                return;
            }
            QingxiaoYulinEntity.AnimationTrack next = nextIdlePhase(this.phase);
            this.phase = next;
            if (next == null) {
                // No follow-up phase: the idle behaviour ends.
                return;
            }
            this.phaseTicks = next.durationTicks();
            this.entity.setPrimaryTrack(next);
        }

        @Override
        public void m_8041_() {
            this.phase = null;
            this.phaseTicks = 0;
            // Each finished or interrupted idle run sets a new cooldown of 200 to 599 idle checks.
            this.cooldown = IDLE_COOLDOWN_TICKS + this.entity.m_217043_().m_188503_(IDLE_COOLDOWN_JITTER_TICKS);
            // The locomotion track is refreshed only when m_6084_ holds and the level's f_46443_
            // flag is false.
            if (this.entity.m_6084_() && !this.entity.m_9236_().f_46443_) {
                this.entity.refreshLocomotionTrack();
            }
        }
    }

    /**
     * announcedFor records which target has already had its alert chance, so each new target rolls
     * for a roar only once.
     */
    private static final class CombatGoal extends Goal {
        private final QingxiaoYulinEntity entity;
        @Nullable
        private LivingEntity announcedFor;

        CombatGoal(QingxiaoYulinEntity entity) {
            this.entity = entity;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Squared distance is compared against the squared retaliation limit, so no square
            // root is needed.
            return !entity.m_6162_()
                    && entity.isValidThreat(entity.m_5448_())
                    && entity.m_20280_(entity.m_5448_()) <= QingxiaoYulinEntity.maxRetaliationDistanceSqr();
        }

        @Override
        public boolean m_8045_() {
            // Reusing the start check means a target that dies, becomes invalid or moves out of
            // range ends combat.
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            entity.m_21573_().m_26573_();
            entity.m_6858_(false);
            this.announcedFor = null;
            // The target is cleared only when combat can no longer run, so an interruption while
            // the threat is still valid keeps it.
            if (!m_8036_()) {
                entity.m_6710_(null);
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = entity.m_5448_();
            if (target == null || !entity.isValidThreat(target)) {
                return;
            }
            entity.m_21563_().m_24960_(target, 40.0F, 30.0F);
            // A started leap counts as the announcement for this target, so no alert roll follows
            // it.
            if (entity.longLeapReady() && entity.beginAerialLeap(target)) {
                // Ground pathing stops while the leap runs.
                this.announcedFor = target;
                entity.m_21573_().m_26573_();
                return;
            }
            // While locked or restrained, lockMovement is called only if drivesOwnMotion is false.
            // Otherwise just the path is dropped.
            if (entity.isMovementLocked() || BeastSpellCaster.isRestrained(entity)) {
                if (!entity.drivesOwnMotion()) {
                    entity.lockMovement();
                } else {
                    entity.m_21573_().m_26573_();
                }
                return;
            }
            if (!(entity.m_9236_() instanceof ServerLevel level)) {
                return;
            }
            // On the first tick with a new target, beginAlert gets the roar roll. If the alert
            // starts, the rest of the tick is skipped.
            if (this.announcedFor != target) {
                this.announcedFor = target;
                if (entity.beginAlert(entity.m_217043_().m_188503_(100) < ROAR_CHANCE_PERCENT)) {
                    return;
                }
            }
            double distanceSqr = entity.m_20280_(target);
            if (entity.beginAntlerStrike(target)) {
                return;
            }
            if (entity.f_19797_ % ART_DECISION_INTERVAL_TICKS == 0 && tryDivineArt(target, distanceSqr)) {
                return;
            }
            // Every fifth tick the rear is scanned with 60.0 for the stomp and 125.0 for the
            // sweep, each paired with its attack's reach. The stomp is tried first.
            if (entity.f_19797_ % REAR_SCAN_INTERVAL_TICKS == 0) {
                if (entity.rearStompReady()
                        && entity.hasThreatBehind(60.0D,
                        YulinMotionRules.timeline(YulinMotionRules.Attack.REAR_STOMP).reach())
                        && entity.beginRearStomp(target)) {
                    return;
                }
                if (entity.tailSweepReady()
                        && entity.hasThreatBehind(125.0D,
                        YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP).reach())
                        && entity.beginTailSweep(target)) {
                    return;
                }
            }
            // The worth check uses plain distance, and the landing must pass leapLandingStandable
            // before the leap begins.
            if (entity.longLeapReady()
                    && YulinMotionRules.leapWorthwhile(entity.m_20270_(target))
                    && leapLandingStandable(level, QingxiaoYulinAi.leapLandingPosition(entity, target))
                    && entity.beginLongLeap(target)) {
                return;
            }
            // No path is set toward a target standing in a chunk that is not resident.
            if (!ChunkResidency.isResident(level, target.m_20183_())) {
                return;
            }
            // For example, a squared distance of 25 (5 blocks) is over 16, so the beast sprints at
            // speed 1.2.
            boolean sprint = distanceSqr > SPRINT_DISTANCE_SQR;
            entity.m_6858_(sprint);
            entity.m_21573_().m_5624_(target, sprint ? CHASE_SPRINT_SPEED : CHASE_SPEED);
        }

        /**
         * Spells are tried from shortest to longest reach: quake within 49 squared, halo within
         * 56.25, howl within 100. Each needs knowsSpell and a successful tryCast, and the first
         * one that casts returns true. At a squared distance of 50, the quake is skipped and the
         * halo is tried next.
         */
        private boolean tryDivineArt(LivingEntity target, double distanceSqr) {
            double quake = 7.0D;
            if (distanceSqr <= quake * quake
                    && entity.knowsSpell(Spell.TAYUN_QUAKE)
                    && BeastSpellCaster.tryCast(entity, Spell.TAYUN_QUAKE)) {
                return true;
            }
            if (distanceSqr <= HALO_ENGAGE_DISTANCE * HALO_ENGAGE_DISTANCE
                    && entity.knowsSpell(Spell.YULIN_HALO)
                    && BeastSpellCaster.tryCast(entity, Spell.YULIN_HALO)) {
                return true;
            }
            double cone = 10.0D;
            return distanceSqr <= cone * cone
                    && entity.knowsSpell(Spell.QINGXIAO_HOWL)
                    && BeastSpellCaster.tryCast(entity, Spell.QINGXIAO_HOWL);
        }
    }

}
