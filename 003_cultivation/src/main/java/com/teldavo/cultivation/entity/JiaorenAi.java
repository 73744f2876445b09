/*
 * Builds the Jiaoren's goal set and the block searches those goals rely on. registerGoals places
 * the retreat, combat and water-seeking goals ahead of stock breeding, following, swimming and
 * looking goals, and wraps the stock movement goals so they stand down while movement is locked.
 * Retreat, combat and water-seeking each claim MOVE and LOOK, so the selector runs at most one of
 * them at a time, and the lower priority number wins. findWater and findRetreatWater scan a fixed
 * box of blocks around the entity and skip non-resident chunks. The goals repeat those scans only
 * on a tick interval.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Goal setup and movement helpers for the Jiaoren.
 */
public final class JiaorenAi {
    static final double SWIM_STROLL_SPEED = 1.0D;
    static final double CHASE_SPEED = 1.0D;
    static final double FIND_WATER_SPEED = 1.2D;
    /**
     * Divine arts are tried only on ticks whose counter is a multiple of 10.
     */
    static final int ART_DECISION_INTERVAL_TICKS = 10;
    /**
     * A tail sweep is considered only on ticks that are a multiple of 5.
     */
    static final int SWEEP_SCAN_INTERVAL_TICKS = 5;
    /**
     * Together with the vertical range, the water search covers 17 by 17 by 9 blocks, which is
     * 2601 probes per scan.
     */
    public static final int FIND_WATER_HORIZONTAL_RANGE = 8;
    public static final int FIND_WATER_VERTICAL_RANGE = 4;
    /**
     * A failed water scan is retried no sooner than 40 ticks later.
     */
    public static final int FIND_WATER_INTERVAL_TICKS = 40;
    public static final double SHORE_STANDOFF_BLOCKS = 6.0D;
    public static final double DASH_MIN_DISTANCE = 4.0D;
    /**
     * retreatComplete compares against the square of this value, 144.
     */
    public static final double RETREAT_BREAK_DISTANCE = 12.0D;
    public static final int RETREAT_HORIZONTAL_RANGE = 8;
    public static final int RETREAT_VERTICAL_RANGE = 4;
    public static final int RETREAT_SCAN_INTERVAL_TICKS = 40;
    public static final double RETREAT_SPEED = 1.2D;

    private JiaorenAi() {
    }

    /**
     * Priority 0 retreat sits ahead of priority 1 combat, so a Jiaoren in water facing a dry
     * threat it cannot reach backs off instead of engaging. The target selector gets only a
     * retaliation goal.
     */
    static void registerGoals(JiaorenEntity entity, GoalSelector goals, GoalSelector targets) {
        goals.m_25352_(0, new RetreatFromShoreGoal(entity));
        goals.m_25352_(1, new CombatGoal(entity));
        goals.m_25352_(2, new FindWaterGoal(entity));
        // The movement-lock check runs first, so the stock check is not consulted while locked.
        goals.m_25352_(3, new BreedGoal(entity, 0.9D) {
            @Override
            public boolean m_8036_() {
                return !entity.isMovementLocked() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !entity.isMovementLocked() && super.m_8045_();
            }
        });
        goals.m_25352_(4, new FollowParentGoal(entity, 1.05D) {
            @Override
            public boolean m_8036_() {
                return !entity.isMovementLocked() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !entity.isMovementLocked() && super.m_8045_();
            }
        });
        // Random swimming runs only when the Jiaoren is idle and m_20069_ holds, so it never
        // competes with a target or a restraint.
        goals.m_25352_(5, new RandomSwimmingGoal(entity, SWIM_STROLL_SPEED, 12) {
            @Override
            public boolean m_8036_() {
                return idle(entity) && entity.m_20069_() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return idle(entity) && entity.m_20069_() && super.m_8045_();
            }
        });
        goals.m_25352_(6, new LookAtPlayerGoal(entity, Player.class, 10.0F));
        goals.m_25352_(7, new RandomLookAroundGoal(entity));
        targets.m_25352_(1, new HurtByTargetGoal(entity) {
            @Override
            public boolean m_8036_() {
                // No retaliation target is taken while m_6162_ is true, or when the entity
                // returned by m_21188_ fails isValidThreat.
                return !entity.m_6162_() && entity.isValidThreat(entity.m_21188_())
                    && super.m_8036_();
            }
        });
    }

    private static boolean idle(JiaorenEntity entity) {
        // Idle means no current target, movement not locked, and not restrained by a spell.
        return entity.m_5448_() == null && !entity.isMovementLocked() && !BeastSpellCaster.isRestrained(entity);
    }

    private static final class FindWaterGoal extends Goal {
        private final JiaorenEntity entity;
        @Nullable
        private BlockPos target;
        private int nextScanTick;

        FindWaterGoal(JiaorenEntity entity) {
            this.entity = entity;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (entity.m_20069_() || entity.isMovementLocked() || BeastSpellCaster.isRestrained(entity)) {
                return false;
            }
            // nextScanTick starts at 0, so the first eligible tick scans at once.
            if (entity.f_19797_ < nextScanTick) {
                return false;
            }
            // The next scan time is set before the search, so a scan that finds nothing also
            // waits. For example, a failed scan at tick 100 allows the next one at tick 140.
            nextScanTick = entity.f_19797_ + JiaorenAi.FIND_WATER_INTERVAL_TICKS;
            target = JiaorenAi.findWater(entity);
            return target != null;
        }

        @Override
        public boolean m_8045_() {
            // The goal ends once the entity reaches water, gets locked, loses its target, or
            // navigation reports m_26571_.
            return target != null && !entity.m_20069_() && !entity.isMovementLocked()
                && !entity.m_21573_().m_26571_();
        }

        @Override
        public void m_8056_() {
            if (target == null) {
                return;
            }
            // Aims at the horizontal centre of the water block, at its bottom y.
            entity.m_21573_().m_26519_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, FIND_WATER_SPEED);
        }

        @Override
        public void m_8041_() {
            // Clears the cached target and stops navigation, so a stale path does not outlive the
            // goal.
            target = null;
            entity.m_21573_().m_26573_();
        }
    }

    /** Nearest loaded water within the fixed search box around the entity. */
    @Nullable
    public static BlockPos findWater(JiaorenEntity entity) {
        // On a non-server level the search is skipped and no water is reported.
        if (!(entity.m_9236_() instanceof ServerLevel server)) {
            return null;
        }
        BlockPos from = entity.m_20183_();
        BlockPos best = null;
        // Starting at the maximum lets the first water block found become the best candidate.
        double bestSqr = Double.MAX_VALUE;
        int h = FIND_WATER_HORIZONTAL_RANGE;
        int v = FIND_WATER_VERTICAL_RANGE;
        for (int dx = -h; dx <= h; dx++) {
            for (int dz = -h; dz <= h; dz++) {
                for (int dy = -v; dy <= v; dy++) {
                    BlockPos probe = from.m_7918_(dx, dy, dz);
                    double distanceSqr = probe.m_123331_(from);
                    // The distance test runs before the residency and fluid lookups, so once a
                    // close candidate exists, farther probes cost no chunk access. Ties keep the
                    // earlier probe in dx, dz, dy order.
                    if (distanceSqr >= bestSqr) {
                        continue;
                    }
                    if (!ChunkResidency.isResident(server, probe)) {
                        continue;
                    }
                    if (server.m_6425_(probe).m_205070_(FluidTags.f_13131_)) {
                        best = probe.m_7949_();
                        bestSqr = distanceSqr;
                    }
                }
            }
        }
        return best;
    }

    /**
     * In water with a threat ashore and out of strike reach, a Jiaoren without a Divine Art
     * retreats instead of fighting.
     */
    public static boolean shouldRetreatFromShore(JiaorenEntity entity, @Nullable LivingEntity target) {
        // A missing entity or target, m_6162_ being true, or m_6084_ being false rules out
        // retreat.
        if (entity == null || target == null || entity.m_6162_() || !entity.m_6084_()) {
            return false;
        }
        if (!entity.isValidThreat(target) || entity.isMovementLocked()
            || BeastSpellCaster.isRestrained(entity)) {
            return false;
        }
        // Retreat applies only when the Jiaoren is in water and the target is not.
        if (target.m_20069_() || !entity.m_20069_()) {
            return false;
        }
        double reach = JiaorenAquaticRules.STRIKE_REACH;
        // Within strike reach, 2.6 blocks or 6.76 squared, the Jiaoren stays and fights.
        if (entity.m_20280_(target) <= reach * reach) {
            return false;
        }
        // A Jiaoren that knows a Divine Art stands and casts instead.
        return !hasAnyDivineArt(entity);
    }

    public static boolean hasAnyDivineArt(JiaorenEntity entity) {
        // Knowing any one of the three arts is enough.
        return entity.knowsSpell(Spell.CANGLAN_TORRENT)
            || entity.knowsSpell(Spell.MOONTIDE_VEIL)
            || entity.knowsSpell(Spell.JIAOZHU_TEARS);
    }

    /**
     * Retreat ends by distance, not a timer: once the threat is at least the break distance away.
     */
    public static boolean retreatComplete(double distanceSqr) {
        double standoff = JiaorenAi.RETREAT_BREAK_DISTANCE;
        // For example, a threat 11.9 blocks away gives about 141.6, which is below 144, so the
        // retreat goes on.
        return distanceSqr >= standoff * standoff;
    }

    /**
     * Resident water block farthest from the threat, no closer than the current position;
     * a tie prefers the lower probe.
     */
    @Nullable
    public static BlockPos findRetreatWater(JiaorenEntity entity, @Nullable LivingEntity target) {
        if (target == null || !(entity.m_9236_() instanceof ServerLevel server)) {
            return null;
        }
        BlockPos from = entity.m_20183_();
        Vec3 threat = target.m_20182_();
        // The threat's squared distance to the centre of the entity's block seeds bestSqr, so only
        // probes at least that far from the threat can be chosen.
        double currentSqr = threat.m_82531_(from.m_123341_() + 0.5D, from.m_123342_() + 0.5D,
            from.m_123343_() + 0.5D);
        BlockPos best = null;
        double bestSqr = currentSqr;
        // With bestY at the maximum, the first probe at exactly the current distance is still
        // accepted.
        int bestY = Integer.MAX_VALUE;
        int h = JiaorenAi.RETREAT_HORIZONTAL_RANGE;
        int v = JiaorenAi.RETREAT_VERTICAL_RANGE;
        for (int dx = -h; dx <= h; dx++) {
            for (int dz = -h; dz <= h; dz++) {
                for (int dy = -v; dy <= v; dy++) {
                    BlockPos probe = from.m_7918_(dx, dy, dz);
                    double awaySqr = threat.m_82531_(probe.m_123341_() + 0.5D, probe.m_123342_() + 0.5D,
                        probe.m_123343_() + 0.5D);
                    // A strictly farther probe always wins. At equal distance only a lower y
                    // replaces the best. For example, with the best at 100 squared and y 60, a
                    // probe at 100 and y 58 takes over, while one at y 62 is skipped.
                    if (awaySqr < bestSqr || (awaySqr == bestSqr && probe.m_123342_() >= bestY)) {
                        continue;
                    }
                    if (!ChunkResidency.isResident(server, probe)) {
                        continue;
                    }
                    if (server.m_6425_(probe).m_205070_(FluidTags.f_13131_)) {
                        best = probe.m_7949_();
                        bestSqr = awaySqr;
                        bestY = probe.m_123342_();
                    }
                }
            }
        }
        return best;
    }

    /** Exposes the retreat goal for game tests. */
    public static Goal retreatGoalForGameTest(JiaorenEntity entity) {
        // Returns a fresh goal that is not registered with any selector.
        return new RetreatFromShoreGoal(entity);
    }

    /** Exposes the combat goal for game tests. */
    public static Goal combatGoalForGameTest(JiaorenEntity entity) {
        return new CombatGoal(entity);
    }

    /**
     * Moves the Jiaoren to water farther from a threat standing ashore. Runs above the
     * combat goal.
     */
    private static final class RetreatFromShoreGoal extends Goal {
        private final JiaorenEntity entity;
        @Nullable
        private BlockPos destination;
        private int nextScanTick;

        RetreatFromShoreGoal(JiaorenEntity entity) {
            this.entity = entity;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity threat = entity.m_5448_();
            // The retreat check comes before the throttle, so the scan timer only advances while
            // retreat is warranted.
            if (!JiaorenAi.shouldRetreatFromShore(entity, threat)) {
                return false;
            }
            if (entity.f_19797_ < nextScanTick) {
                return false;
            }
            nextScanTick = entity.f_19797_ + JiaorenAi.RETREAT_SCAN_INTERVAL_TICKS;
            destination = JiaorenAi.findRetreatWater(entity, threat);
            return destination != null;
        }

        @Override
        public boolean m_8045_() {
            // The goal stops when retreat no longer applies, for example once the target is
            // cleared, or when navigation reports m_26571_.
            return destination != null
                && JiaorenAi.shouldRetreatFromShore(entity, entity.m_5448_())
                && !entity.m_21573_().m_26571_();
        }

        @Override
        public void m_8056_() {
            if (destination == null) {
                return;
            }
            entity.m_21573_().m_26519_(destination.m_123341_() + 0.5D, destination.m_123342_(),
                destination.m_123343_() + 0.5D, RETREAT_SPEED);
        }

        @Override
        public void m_8037_() {
            LivingEntity threat = entity.m_5448_();
            // Clearing the target makes shouldRetreatFromShore return false, and the null
            // destination fails the next continue check, so the goal ends on its own.
            if (threat != null && retreatComplete(entity.m_20280_(threat))) {
                // Far enough away: drop the target and stop moving.
                entity.m_6710_(null);
                entity.m_21573_().m_26573_();
                destination = null;
            }
        }

        @Override
        public void m_8041_() {
            // Stops navigation whether the goal ended by arrival, by a broken condition, or by
            // being displaced.
            destination = null;
            entity.m_21573_().m_26573_();
        }
    }

    private static final class CombatGoal extends Goal {
        private final JiaorenEntity entity;

        CombatGoal(JiaorenEntity entity) {
            this.entity = entity;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Combat runs only while m_6162_ is false, the target is a valid threat, and the
            // target lies within the entity's maximum retaliation distance.
            return !entity.m_6162_()
                && entity.isValidThreat(entity.m_5448_())
                && entity.m_20280_(entity.m_5448_()) <= JiaorenEntity.maxRetaliationDistanceSqr();
        }

        @Override
        public boolean m_8045_() {
            // Continuing uses the same test as starting, so the goal drops as soon as the threat
            // becomes invalid or too far.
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
            // The target is cleared only when combat no longer applies. When a higher-priority
            // goal such as the retreat takes MOVE while the threat is still valid, the target is
            // kept, and the retreat goal reads that target.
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
            // Turning toward the target happens before the lock check, so a held Jiaoren still
            // faces its threat.
            entity.m_21563_().m_24960_(target, 40.0F, 30.0F);
            if (entity.isMovementLocked() || BeastSpellCaster.isRestrained(entity)) {
                // Locked or restrained: hold still instead of pathing.
                if (!entity.drivesOwnMotion()) {
                    entity.lockMovement();
                } else {
                    entity.m_21573_().m_26573_();
                }
                return;
            }
            if (!(entity.m_9236_() instanceof ServerLevel server)) {
                return;
            }
            double distanceSqr = entity.m_20280_(target);
            boolean targetAshore = !target.m_20069_();

            // Melee attacks only start against a target in the water; arts work either way.
            if (!targetAshore && entity.beginStrike(target)) {
                return;
            }
            if (entity.f_19797_ % JiaorenAi.ART_DECISION_INTERVAL_TICKS == 0
                && tryDivineArt(target, distanceSqr)) {
                return;
            }
            if (!targetAshore) {
                // The sweep requires the interval tick, a ready sweep and a threat behind the
                // Jiaoren.
                if (entity.f_19797_ % JiaorenAi.SWEEP_SCAN_INTERVAL_TICKS == 0
                    && entity.tailSweepReady() && entity.hasThreatBehind()
                    && entity.beginTailSweep(target)) {
                    return;
                }
                double dashReach = JiaorenAquaticRules.dashTotalBlocks(entity.isGenderMale());
                // 16.0 is 4 squared, the lower bound. The upper bound is 400 for a male (20
                // blocks) and 144 for a female (12 blocks). A target 15 blocks away, 225 squared,
                // can only be dashed at by a male.
                if (distanceSqr >= 16.0D && distanceSqr <= dashReach * dashReach && entity.beginDash(target)) {
                    return;
                }
            }
            // Only chase into loaded chunks.
            if (!ChunkResidency.isResident(server, target.m_20183_())) {
                return;
            }
            if (targetAshore) {
                holdTheShoreline(target, distanceSqr);
                return;
            }
            // A target in the water is chased directly.
            entity.m_21573_().m_5624_(target, JiaorenAi.CHASE_SPEED);
        }

        /**
         * Approaches a target on land only to within the standoff distance, then holds position.
         */
        private void holdTheShoreline(LivingEntity target, double distanceSqr) {
            // 6 blocks gives 36 squared. At or inside that, navigation stops and the Jiaoren holds
            // position.
            double standoffSqr = JiaorenAi.SHORE_STANDOFF_BLOCKS
                * JiaorenAi.SHORE_STANDOFF_BLOCKS;
            if (distanceSqr <= standoffSqr) {
                entity.m_21573_().m_26573_();
                return;
            }
            Vec3 towards = target.m_20182_().m_82546_(entity.m_20182_());
            // A near-zero offset is skipped, because normalizing it would give no usable
            // direction.
            if (towards.m_82556_() < 1.0E-6D) {
                return;
            }
            // For example, at 10 blocks this is 4, so the path point lies 4 blocks along the line
            // toward the target, 6 blocks short of it.
            double closer = Math.max(0.0D, Math.sqrt(distanceSqr)
                - JiaorenAi.SHORE_STANDOFF_BLOCKS);
            Vec3 step = entity.m_20182_().m_82549_(towards.m_82541_().m_82490_(closer));
            entity.m_21573_().m_26519_(step.f_82479_, step.f_82480_, step.f_82481_, JiaorenAi.CHASE_SPEED);
        }

        private boolean tryDivineArt(LivingEntity target, double distanceSqr) {
            double torrent = 12.0D;
            // The ranges are 144 squared for the torrent, 25 for the veil and 256 for the tears.
            // The arts are tried in that order, and the first cast that succeeds wins. At 4
            // blocks, or 16 squared, a failed torrent cast falls through to the veil. At 14 blocks
            // only the tears are in range.
            if (distanceSqr <= torrent * torrent
                && entity.knowsSpell(Spell.CANGLAN_TORRENT)
                && BeastSpellCaster.tryCast(entity, Spell.CANGLAN_TORRENT)) {
                return true;
            }
            double veil = 5.0D;
            if (distanceSqr <= veil * veil
                && entity.knowsSpell(Spell.MOONTIDE_VEIL)
                && BeastSpellCaster.tryCast(entity, Spell.MOONTIDE_VEIL)) {
                return true;
            }
            double tears = 16.0D;
            return distanceSqr <= tears * tears
                && entity.knowsSpell(Spell.JIAOZHU_TEARS)
                && BeastSpellCaster.tryCast(entity, Spell.JIAOZHU_TEARS);
        }
    }
}
