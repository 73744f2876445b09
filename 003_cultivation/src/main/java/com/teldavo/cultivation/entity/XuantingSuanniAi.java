/*
 * Defines the combat and movement AI for the Xuanting Suanni entity: retaliation against its
 * current target, a leash back to its arena anchor, and idle wandering and looking.
 * HurtByTargetGoal is the only target source, so the entity fights only after it is hurt.
 * RetaliationAttackGoal chases that target and starts attacks. ReturnToArenaGoal pulls the entity
 * home and clears the target once it strays past the leash. The goals read shared entity state
 * (movement lock, active attack, arena anchor, cooldowns) instead of keeping their own, apart from
 * the return goal's retry counters.
 */
package com.teldavo.cultivation.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;

final class XuantingSuanniAi {
    /**
     * Margins added to the arena radius, in the units of distanceToArenaCenter: past radius+soft
     * while idle, or past radius+combat with a target, the return goal may start; past radius+hard
     * its tick teleports the entity. With radius 20 these give 28, 44 and 84.
     */
    static final double SOFT_LEASH_MARGIN = 8.0;
    static final double COMBAT_LEASH_MARGIN = 24.0;
    static final double HARD_LEASH_MARGIN = 64.0;
    /**
     * Straight-line distance beyond which the chase sprints; it is compared with a squared
     * distance, so 8 becomes 64.
     */
    static final double SPRINT_DISTANCE = 8.0;

    private XuantingSuanniAi() {
    }

    /**
     * Lower numbers win in a goal selector, so retaliation at 1 outranks the leash at 2, while
     * wandering and looking fill idle time at 5 to 7.
     */
    static void registerGoals(XuantingSuanniEntity entity, GoalSelector goals, GoalSelector targets) {
        goals.m_25352_(0, new FloatGoal(entity));
        goals.m_25352_(1, new RetaliationAttackGoal(entity));
        goals.m_25352_(2, new ReturnToArenaGoal(entity));
        goals.m_25352_(5, new ArenaWanderGoal(entity, 0.55, 140));
        goals.m_25352_(6, new LookAtPlayerGoal(entity, Player.class, 12.0F));
        goals.m_25352_(7, new RandomLookAroundGoal(entity));
        targets.m_25352_(1, new HurtByTargetGoal(entity));
    }

    private static final class ArenaWanderGoal extends RandomStrollGoal {
        private final XuantingSuanniEntity entity;

        private ArenaWanderGoal(XuantingSuanniEntity entity, double speedModifier, int interval) {
            super(entity, speedModifier, interval);
            this.entity = entity;
        }

        @Override
        public boolean m_8036_() {
            // Only wander while idle, and never start a stroll from outside the arena radius.
            if (entity.isMovementLocked() || entity.hasActiveAttack() || entity.m_5448_() != null) {
                return false;
            }
            // Without an anchor the radius test is skipped and the entity wanders freely; the
            // parent check runs last, so its random roll is spent only when the arena test passes.
            return (!entity.hasArenaAnchor() || entity.distanceToArenaCenter() <= entity.arenaRadius())
                    && super.m_8036_();
        }
    }

    private static final class ReturnToArenaGoal extends Goal {
        private final XuantingSuanniEntity entity;
        /**
         * Consecutive rejected path requests, reset by any accepted one.
         */
        private int failedMoves;
        /**
         * Number of start checks still to refuse after a back-off.
         */
        private int yieldTicks;

        private ReturnToArenaGoal(XuantingSuanniEntity entity) {
            this.entity = entity;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (!entity.hasArenaAnchor() || entity.isMovementLocked() || entity.hasActiveAttack()) {
                return false;
            }
            // The back-off counts down only while the checks above pass, since their early return
            // skips it.
            if (yieldTicks > 0) {
                yieldTicks--;
                return false;
            }
            double distance = entity.distanceToArenaCenter();
            int radius = entity.arenaRadius();
            // With a target the leash allows a wider margin than while idle.
            return entity.m_5448_() != null
                    ? distance > radius + COMBAT_LEASH_MARGIN
                    : distance > radius + SOFT_LEASH_MARGIN;
        }

        @Override
        public boolean m_8045_() {
            // Keeps going until the entity is within half the radius, so with radius 20 a return
            // begun past 28 runs until 10 or less; it also ends when navigation reports the same
            // state that tick uses to re-request a path.
            return entity.hasArenaAnchor()
                    && !entity.isMovementLocked()
                    && !entity.hasActiveAttack()
                    && entity.distanceToArenaCenter() > entity.arenaRadius() * 0.5
                    && !entity.m_21573_().m_26571_();
        }

        @Override
        public void m_8056_() {
            // Returning home drops the current target and hurt-by memory.
            if (entity.m_5448_() != null) {
                entity.m_6710_(null);
                entity.m_6703_(null);
            }
            moveHome();
        }

        @Override
        public void m_8037_() {
            BlockPos center = entity.arenaCenter();
            if (center == null) {
                return;
            }
            // Too far to path, so stop navigation, teleport to the block's middle (+0.5 on x and
            // z) and clear f_19789_, the fall distance, so the jump deals no fall damage.
            if (entity.distanceToArenaCenter() > entity.arenaRadius() + HARD_LEASH_MARGIN) {
                entity.m_21573_().m_26573_();
                entity.m_6021_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);
                entity.f_19789_ = 0.0F;
                return;
            }
            // Navigation finished or dropped its path before the goal ended, so ask again.
            if (entity.m_21573_().m_26571_()) {
                moveHome();
            }
        }

        private void moveHome() {
            BlockPos center = entity.arenaCenter();
            if (center == null) {
                return;
            }
            boolean accepted = entity.m_21573_().m_26519_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, 1.0);
            if (accepted) {
                failedMoves = 0;
                return;
            }
            // After repeated path rejections, back off for a while before trying again.
            if (++failedMoves >= 4) {
                failedMoves = 0;
                yieldTicks = 60;
                entity.m_21573_().m_26573_();
            }
        }

        @Override
        public void m_8041_() {
            // Leaves no leftover path when the goal ends or is pre-empted.
            entity.m_21573_().m_26573_();
        }
    }

    private static final class RetaliationAttackGoal extends Goal {
        private final XuantingSuanniEntity entity;

        private RetaliationAttackGoal(XuantingSuanniEntity entity) {
            this.entity = entity;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = entity.m_5448_();
            // The target must be alive, attackable and within the maximum retaliation range,
            // compared as squared distances.
            return target != null
                    && target.m_6084_()
                    && entity.m_6779_(target)
                    && entity.m_20280_(target) <= XuantingSuanniEntity.maxRetaliationDistanceSqr();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            // Ticks every game tick, so the tick-count cast gate and attack starts are never
            // skipped.
            return true;
        }

        @Override
        public void m_8041_() {
            entity.m_21573_().m_26573_();
            // Stop moving and sprinting; keep the target only if it is still alive and in range,
            // so the goal can start again on it.
            entity.m_6858_(false);
            LivingEntity target = entity.m_5448_();
            if (target == null || !target.m_6084_() || entity.m_20280_(target) > XuantingSuanniEntity.maxRetaliationDistanceSqr()) {
                entity.m_6710_(null);
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = entity.m_5448_();
            if (target == null || !target.m_6084_()) {
                return;
            }
            entity.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // The look control above still turns toward the target while the lock is re-applied
            // each tick.
            if (entity.isMovementLocked()) {
                entity.lockMovement();
                return;
            }
            if (entity.hasActiveAttack()) {
                entity.m_21573_().m_26573_();
                return;
            }
            double distanceSquared = entity.m_20280_(target);
            // Casts are tried only when the tick count is a multiple of 10; a successful cast uses
            // up this tick.
            if (entity.f_19797_ % 10 == 0 && XuantingDivineArts.tryOpportunisticCast(entity, target, distanceSquared)) {
                return;
            }
            if (tryStartAttack(target, distanceSquared)) {
                return;
            }
            // At distance 10 the square is 100 > 64, so the chase sprints at speed 1.30; within 8
            // it walks at 1.00.
            boolean sprint = distanceSquared > SPRINT_DISTANCE * SPRINT_DISTANCE;
            entity.m_6858_(sprint);
            entity.m_21573_().m_5624_(target, sprint ? 1.30 : 1.00);
        }

        private boolean tryStartAttack(LivingEntity target, double distanceSquared) {
            // Reach grows with target width: a target 0.6 wide gives 4.8, squared 23.04, for
            // riving peak. If that is out of reach or cooling down, a pounce needs distance 3 to
            // 50, no cooldown and line of sight.
            double padding = target.m_20205_() * 0.5;
            double meleeReach = 4.5 + padding;
            if (distanceSquared <= meleeReach * meleeReach && entity.rivingPeakCooldown() == 0) {
                return entity.tryBeginAttack(XuantingSuanniEntity.AnimationTrack.RIVING_PEAK, target);
            }
            double pounceMin = 3.0;
            double pounceMax = 50.0;
            if (distanceSquared >= pounceMin * pounceMin
                    && distanceSquared <= pounceMax * pounceMax
                    && entity.pounceCooldown() == 0
                    && entity.m_142582_(target)) {
                return entity.tryBeginAttack(XuantingSuanniEntity.AnimationTrack.POUNCE, target);
            }
            return false;
        }
    }
}
