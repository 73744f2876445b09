/*
 * Registers the Xuanyuan Longgui's behaviour goals and its retaliation target goal on two goal
 * selectors. The vanilla goals are wrapped so they cannot start or continue while the entity's
 * movement is locked, and the stroll goals also need it to be idle. The private combat goal has
 * the lowest priority number and runs while the current target passes the entity's threat check
 * and stays within the maximum retaliation distance. On each tick it tries bite, divine arts, tail
 * sweep, heavy stomp and forward leap in that order, then paths toward the target.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;

/** Goal and target registration for the Xuanyuan Longgui. */
public final class XuanyuanLongguiAi {
    static final double LAND_STROLL_SPEED = 0.9D;
    static final int LAND_STROLL_INTERVAL_TICKS = 160;
    static final double SWIM_STROLL_SPEED = 1.0D;
    static final double CHASE_SPEED = 1.0D;
    static final double CHASE_SPRINT_SPEED = 1.15D;
    /**
     * Compared against squared distances, so the sprint threshold is 5 blocks.
     */
    static final double SPRINT_DISTANCE_SQR = 25.0D;
    static final int ART_DECISION_INTERVAL_TICKS = 10;
    static final int SWEEP_SCAN_INTERVAL_TICKS = 5;

    private XuanyuanLongguiAi() {
    }

    /**
     * Lower numbers take precedence in each selector, so combat outranks breeding, following,
     * strolling and looking.
     */
    static void registerGoals(XuanyuanLongguiEntity entity, GoalSelector goals, GoalSelector targets) {
        goals.m_25352_(1, new CombatGoal(entity));
        goals.m_25352_(2, new BreedGoal(entity, LAND_STROLL_SPEED) {
            @Override
            public boolean m_8036_() { return !entity.isMovementLocked() && super.m_8036_(); }
            @Override
            public boolean m_8045_() { return !entity.isMovementLocked() && super.m_8045_(); }
        });
        goals.m_25352_(3, new FollowParentGoal(entity, 1.05D) {
            @Override
            public boolean m_8036_() { return !entity.isMovementLocked() && super.m_8036_(); }
            @Override
            public boolean m_8045_() { return !entity.isMovementLocked() && super.m_8045_(); }
        });
        // The swim and land stroll goals test opposite results of the same m_20069_ check, so at
        // most one of them qualifies at a time.
        goals.m_25352_(4, new RandomSwimmingGoal(entity, SWIM_STROLL_SPEED, 12) {
            @Override
            public boolean m_8036_() { return idle(entity) && entity.m_20069_() && super.m_8036_(); }
            @Override
            public boolean m_8045_() { return idle(entity) && entity.m_20069_() && super.m_8045_(); }
        });
        goals.m_25352_(5, new RandomStrollGoal(entity, LAND_STROLL_SPEED, LAND_STROLL_INTERVAL_TICKS) {
            @Override
            public boolean m_8036_() { return idle(entity) && !entity.m_20069_() && super.m_8036_(); }
            @Override
            public boolean m_8045_() { return idle(entity) && !entity.m_20069_() && super.m_8045_(); }
        });
        goals.m_25352_(6, new LookAtPlayerGoal(entity, Player.class, 10.0F));
        goals.m_25352_(7, new RandomLookAroundGoal(entity));
        // Retaliation is further filtered by isValidThreat, so an attacker that fails that check
        // is not targeted.
        targets.m_25352_(1, new HurtByTargetGoal(entity) {
            @Override
            public boolean m_8036_() {
                return !entity.m_6162_() && entity.isValidThreat(entity.m_21188_())
                    && super.m_8036_();
            }
        });
    }

    /**
     * True only with no current target, no movement lock and no restraint reported by
     * BeastSpellCaster.
     */
    private static boolean idle(XuanyuanLongguiEntity entity) {
        return entity.m_5448_() == null && !entity.isMovementLocked()
            && !BeastSpellCaster.isRestrained(entity);
    }

    private static final class CombatGoal extends Goal {
        private final XuanyuanLongguiEntity entity;

        CombatGoal(XuanyuanLongguiEntity entity) {
            this.entity = entity;
            // Holding MOVE and LOOK blocks goals that share these flags while combat runs.
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return !entity.m_6162_()
                && entity.isValidThreat(entity.m_5448_())
                && entity.m_20280_(entity.m_5448_())
                    <= XuanyuanLongguiEntity.maxRetaliationDistanceSqr();
        }

        @Override
        public boolean m_8045_() { return m_8036_(); }

        @Override
        public boolean m_183429_() { return true; }

        @Override
        public void m_8041_() {
            entity.m_21573_().m_26573_();
            entity.m_6858_(false);
            // The target is cleared only when the start condition fails, so a stop while the
            // target is still valid and in range keeps it.
            if (!m_8036_()) entity.m_6710_(null);
        }

        @Override
        public void m_8037_() {
            LivingEntity target = entity.m_5448_();
            if (target == null || !entity.isValidThreat(target)) return;
            entity.m_21563_().m_24960_(target, 40.0F, 30.0F);
            // While locked or restrained, no action or pathing runs; entities that do not drive
            // their own motion are locked, the rest just have navigation stopped.
            if (entity.isMovementLocked() || BeastSpellCaster.isRestrained(entity)) {
                if (!entity.drivesOwnMotion()) entity.lockMovement();
                else entity.m_21573_().m_26573_();
                return;
            }
            // The ServerLevel is needed below for the chunk residency check.
            if (!(entity.m_9236_() instanceof ServerLevel server)) return;
            double distanceSqr = entity.m_20280_(target);
            // Actions are tried in priority order; divine arts are checked every 10 ticks
            // and the tail sweep every 5 ticks.
            if (entity.beginBite(target)) return;
            // Arts are tried only on ticks where the counter is a multiple of 10, such as 0, 10
            // and 20, so a failed attempt is not retried every tick.
            if (entity.f_19797_ % ART_DECISION_INTERVAL_TICKS == 0
                && tryDivineArt(target, distanceSqr)) return;
            if (entity.f_19797_ % SWEEP_SCAN_INTERVAL_TICKS == 0
                && entity.tailSweepReady() && entity.hasThreatBehind()
                && entity.beginTailSweep(target)) return;
            if (entity.beginHeavyStomp(target)) return;
            if (entity.beginForwardLeap(target)) return;
            // Only path toward targets standing in resident chunks.
            if (!ChunkResidency.isResident(server, target.m_20183_())) return;
            // Example: at distanceSqr 36 (6 blocks) the chase uses speed 1.15 and sprints unless
            // water is preferred; at 16 (4 blocks) it uses 1.0 with no sprint.
            boolean water = entity.prefersWater();
            entity.m_6858_(!water && distanceSqr > SPRINT_DISTANCE_SQR);
            entity.m_21573_().m_5624_(target, distanceSqr > SPRINT_DISTANCE_SQR ? CHASE_SPRINT_SPEED : CHASE_SPEED);
        }

        /**
         * Returns true on the first successful cast. Tidal burst needs 10 blocks or less (100
         * squared), jade lances 12 or less (144), and mountain seal has no range check here; at
         * distanceSqr 120 tidal burst is skipped and jade lances may be cast.
         */
        private boolean tryDivineArt(LivingEntity target, double distanceSqr) {
            // Fixed order: tidal burst, jade lances, then mountain seal.
            if (distanceSqr <= 10.0D * 10.0D
                && entity.knowsSpell(Spell.TIDAL_BURST)
                && BeastSpellCaster.tryCast(entity, Spell.TIDAL_BURST)) return true;
            if (distanceSqr <= 12.0D * 12.0D
                && entity.knowsSpell(Spell.JADE_LANCES)
                && BeastSpellCaster.tryCast(entity, Spell.JADE_LANCES)) return true;
            return entity.knowsSpell(Spell.MOUNTAIN_SEAL)
                && BeastSpellCaster.tryCast(entity, Spell.MOUNTAIN_SEAL);
        }
    }
}
