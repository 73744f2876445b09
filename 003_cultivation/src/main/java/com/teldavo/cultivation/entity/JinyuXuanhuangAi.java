/*
 * Wires the bird's goal and target selectors: combat outranks breeding, following a parent and
 * cruising, and retaliation targets only valid threats that hurt an adult bird. The combat goal
 * runs while a valid threat is within retaliation range, keeps the bird airborne and each tick
 * tries attacks in the order peck, divine art, talon dive and spiral ram, stopping at the first
 * that starts. Cruise and combat share the bird's cruise waypoint: combat clears it on start,
 * cruise sets it when it begins and clears it when it stops. Both goals claim MOVE, so the
 * higher-priority combat goal takes movement over from a cruise.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Goal setup for Jin Yu Xuanhuang (sticky fire).
 *
 * <p><b>Combat</b>: while a valid threat is within retaliation reach the bird
 * takes off, pecks at close range, tries a divine art every 10 ticks (Ember Burst
 * inside its ring, Fire Rain beyond it), and otherwise starts a talon dive or a
 * spiral ram. Casting goes through the shared beast caster.</p>
 *
 * <p><b>Cruise</b>: now and then it flies to a random loaded point nearby and
 * lands when the leg ends, on gaining a target, or when restrained.</p>
 */
public final class JinyuXuanhuangAi {

    /** Cruise leg radius (blocks, horizontal, around the current position). */
    static final int WANDER_RADIUS = 24;
    /**
     * Ticks the cruise goal waits after a leg stops or after all four destination probes fail; the
     * very first cruise waits 100 start checks instead.
     */
    static final int WANDER_COOLDOWN_TICKS = 300;

    private JinyuXuanhuangAi() {}

    static void registerGoals(JinyuXuanhuangEntity bird, GoalSelector goals, GoalSelector targets) {
        goals.m_25352_(0, new FloatGoal(bird));
        goals.m_25352_(1, new CombatGoal(bird));
        // Breeding and following a parent are ground-only: both the start and continue tests
        // require the bird not to be flying, so taking off ends them.
        goals.m_25352_(2, new BreedGoal(bird, 0.9D) {
            @Override public boolean m_8036_() { return !bird.isFlying() && super.m_8036_(); }
            @Override public boolean m_8045_() { return !bird.isFlying() && super.m_8045_(); }
        });
        goals.m_25352_(3, new FollowParentGoal(bird, 1.05D) {
            @Override public boolean m_8036_() {
                return !bird.isFlying() && !bird.isMovementLocked() && super.m_8036_();
            }
            @Override public boolean m_8045_() {
                return !bird.isFlying() && !bird.isMovementLocked() && super.m_8045_();
            }
        });
        goals.m_25352_(4, new CruiseGoal(bird));
        goals.m_25352_(5, new LookAtPlayerGoal(bird, Player.class, 10.0F));
        goals.m_25352_(6, new RandomLookAroundGoal(bird));

        // Baby birds never retaliate, and an attacker that fails isValidThreat never becomes the
        // target.
        targets.m_25352_(1, new HurtByTargetGoal(bird) {
            @Override public boolean m_8036_() {
                return !bird.m_6162_() && bird.isValidThreat(bird.m_21188_()) && super.m_8036_();
            }
        });
    }

    /** Pecks, casts divine arts, dives or rams at the current threat. */
    private static final class CombatGoal extends Goal {

        private final JinyuXuanhuangEntity bird;

        CombatGoal(JinyuXuanhuangEntity bird) {
            this.bird = bird;
            // Claiming MOVE and LOOK keeps this goal from running alongside the cruise goal and
            // the lower-priority look goals.
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return !bird.m_6162_()
                    && bird.isValidThreat(bird.m_5448_())
                    && bird.m_20280_(bird.m_5448_()) <= JinyuXuanhuangEntity.maxRetaliationDistanceSqr();
        }

        @Override
        public boolean m_8045_() {
            // Continuation repeats the start test, so the goal ends as soon as the threat dies,
            // becomes invalid or leaves retaliation range.
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            // Asks to be ticked on every server tick, so the attack choice and the tickCount
            // multiple-of-10 art check are evaluated each tick.
            return true;
        }

        @Override
        public void m_8056_() {
            // Dropping the cruise waypoint makes the cruise goal's continue test fail.
            bird.cruiseTo(null);
            bird.takeoff();
        }

        @Override
        public void m_8041_() {
            bird.m_21573_().m_26573_();
            // Stopping can also follow a preemption while the threat is still valid; only when the
            // start test fails is the target dropped and the bird landed, so an interrupted fight
            // keeps its target.
            if (!m_8036_()) {
                bird.m_6710_(null);
                bird.land();
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = bird.m_5448_();
            if (target == null || !bird.isValidThreat(target)) return;
            bird.m_21563_().m_24960_(target, 60.0F, 60.0F);
            // While locked or restrained the bird keeps facing the target but re-locks movement
            // and attempts no attack that tick.
            if (bird.isMovementLocked() || BeastSpellCaster.isRestrained(bird)) {
                bird.lockMovement();
                return;
            }
            bird.takeoff();

            if (!(bird.m_9236_() instanceof ServerLevel level)) {
                return;
            }
            // An unloaded victim is not a movement waypoint.
            if (!ChunkResidency.isResident(level, target.m_20183_())) {
                return;
            }
            // Example: a target 2.5 blocks away gives 6.25, which is within 6.76 (2.6 squared), so
            // a peck is tried first; if beginPeck refuses, the tick falls through to the later
            // attacks.
            double distanceSqr = bird.m_20280_(target);
            double peck = 2.6D;
            if (distanceSqr <= peck * peck && bird.beginPeck(target)) {
                return;
            }
            // Arts are tried only on ticks where tickCount is a multiple of 10; on other ticks, or
            // when no art is cast, a talon dive and then a spiral ram are tried.
            if (bird.f_19797_ % 10 == 0 && tryDivineArt(target, distanceSqr)) {
                return;
            }
            if (bird.beginTalonDive(target)) return;
            bird.beginSpiralRam(target);
        }

        /** Ember Burst when the target is inside its ring, else Fire Rain. */
        private boolean tryDivineArt(LivingEntity target, double distanceSqr) {
            double burstRadius = JinyuDivineArts.EMBER_BURST_RADIUS;
            // With the 5-block ring, a target at distance 4 (16 within 25) only tries Ember Burst
            // and one at 6 (36 beyond 25) only tries Fire Rain. A failed Ember Burst never falls
            // back to Fire Rain, because the second test requires the target outside the ring.
            if (distanceSqr <= burstRadius * burstRadius
                    && bird.knowsSpell(Spell.EMBER_BURST)
                    && BeastSpellCaster.tryCast(bird, Spell.EMBER_BURST)) {
                return true;
            }
            return distanceSqr > burstRadius * burstRadius
                    && bird.knowsSpell(Spell.FIRE_RAIN)
                    && BeastSpellCaster.tryCast(bird, Spell.FIRE_RAIN);
        }
    }

    /**
     * Periodic flight to a random loaded point within {@link #WANDER_RADIUS};
     * lands when the leg ends.
     */
    private static final class CruiseGoal extends Goal {

        private final JinyuXuanhuangEntity bird;
        /**
         * Counts down once per start check rather than per tick, and is reset to
         * WANDER_COOLDOWN_TICKS whenever a leg stops.
         */
        private int cooldown = 100;

        CruiseGoal(JinyuXuanhuangEntity bird) {
            this.bird = bird;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (cooldown > 0) {
                cooldown--;
                return false;
            }
            // Once the cooldown reaches zero, a start still needs an adult, targetless, unlocked
            // and unrestrained bird plus a 1 in 40 roll on that check.
            if (bird.m_6162_() || bird.m_5448_() != null || bird.isMovementLocked()
                    || BeastSpellCaster.isRestrained(bird)
                    || bird.m_217043_().m_188503_(40) != 0) {
                return false;
            }
            if (!(bird.m_9236_() instanceof ServerLevel level)) return false;

            Vec3 destination = pickDestination(level);
            if (destination == null) {
                cooldown = WANDER_COOLDOWN_TICKS;
                return false;
            }
            bird.cruiseTo(destination);
            return true;
        }

        private Vec3 pickDestination(ServerLevel level) {
            RandomSource random = bird.m_217043_();
            for (int attempt = 0; attempt < 4; attempt++) {
                // nextInt(49) minus 24 gives an offset from -24 to 24 inclusive on each horizontal
                // axis.
                int dx = random.m_188503_(WANDER_RADIUS * 2 + 1) - WANDER_RADIUS;
                int dz = random.m_188503_(WANDER_RADIUS * 2 + 1) - WANDER_RADIUS;
                var probe = bird.m_20183_().m_7918_(dx, 0, dz);
                if (ChunkResidency.isResident(level, probe)) {
                    // The height ignores leaves, so the destination is the block centre on top of
                    // the motion-blocking ground column.
                    int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            probe.m_123341_(), probe.m_123343_());
                    return new Vec3(probe.m_123341_() + 0.5D, groundY, probe.m_123343_() + 0.5D);
                }
            }
            // Returning null after four unloaded probes makes the start check back off for the
            // full cooldown.
            return null;
        }

        @Override
        public boolean m_8045_() {
            return bird.cruiseTarget() != null && bird.m_5448_() == null && !bird.isMovementLocked()
                    && !BeastSpellCaster.isRestrained(bird);
        }

        @Override
        public void m_8056_() {
            bird.takeoff();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // Waypoint cleared: touch down.
            if (bird.cruiseTarget() == null) {
                bird.land();
            }
        }

        @Override
        public void m_8041_() {
            // Every exit, whether the leg ended, a target appeared, or the bird was locked or
            // restrained, clears the waypoint, lands the bird and restarts the cooldown.
            bird.cruiseTo(null);
            bird.land();
            cooldown = WANDER_COOLDOWN_TICKS;
        }
    }
}
