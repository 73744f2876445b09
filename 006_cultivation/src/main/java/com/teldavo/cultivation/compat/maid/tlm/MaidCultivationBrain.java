/*
 * Adds cultivation behaviors to a maid's brain. A core arbitration behavior pursues trial and
 * companion combat targets and unseats maids who may no longer meditate. A second core behavior
 * forwards each tick to TlmMaidCommands. An idle/work behavior walks to a free cushion and seats
 * the maid on a newly spawned SeatEntity. canMeditate is the shared gate: SeekCushion checks it to
 * start and continue, and CultivationArbitration dismounts a seated maid when it fails, so a maid
 * stays seated only while every condition in it holds. The behaviors steer movement only through
 * the walk, look and target memories and the navigation stop call.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain;
import com.github.tartaricacid.touhoulittlemaid.api.task.IAttackTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.mojang.datafixers.util.Pair;
import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.companion.CompanionCombat;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.phys.AABB;

/** Registers the maid-local cultivation behaviors. */
final class MaidCultivationBrain implements IExtraMaidBrain {
    /**
     * The integer in each pair is the brain priority: arbitration is listed at 0 and the command
     * flags at 100.
     */
    @Override public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getCoreBehaviors() {
        return List.of(Pair.of(0, new CultivationArbitration()), Pair.of(100, new FlagArbitration()));
    }
    /**
     * The same cushion search is offered to idle and work activities, and each call builds a fresh
     * instance with its own goal and timers.
     */
    @Override public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getIdleBehaviors() {
        return List.of(Pair.of(4, new SeekCushion()));
    }
    @Override public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getWorkBehaviors() {
        return List.of(Pair.of(4, new SeekCushion()));
    }

    /** Ticks player command flags while the maid is alive. */
    private static final class FlagArbitration extends Behavior<EntityMaid> {
        /**
         * No required memories and a 1200-tick run length; the only continuing condition is that
         * the maid is alive, so command flags keep ticking for as long as she lives.
         */
        FlagArbitration() { super(Map.of(), 1200); }
        @Override protected boolean m_6737_(ServerLevel level, EntityMaid maid, long gameTime) {
            return maid.m_6084_();
        }

        @Override protected void m_6725_(ServerLevel level, EntityMaid maid, long gameTime) {
            TlmMaidCommands.tick(level, maid, gameTime);
        }
    }

    /** Whether the maid is idle, safe and near home or her owner, so she may sit down to meditate. */
    private static boolean canMeditate(EntityMaid maid) {
        // The recent-attacker check passes when no last attacker is recorded or more than 120
        // ticks have passed since that timestamp. The final clause parses as home mode OR (owner
        // present AND squared distance at most 144), so without home mode she must be within 12
        // blocks of her owner. A maid whose task uid is not TaskIdle.UID never qualifies.
        MaidCultivationState state = TlmMaidBridge.INSTANCE.find(maid);
        return state != null && !MaidCraftingTask.ownsMovement(maid) && state.autoCultivate() && maid.m_21824_()
            && maid.m_6084_() && maid.getTask().getUid().equals(TaskIdle.UID)
            && !maid.guiOpening && !maid.m_5803_() && !maid.isMaidInSittingPose()
            && !maid.m_21523_() && maid.m_5448_() == null
            && (maid.m_21188_() == null || maid.f_19797_ - maid.m_21213_() > 120)
            && !MaidCultivationAccess.hooks().blocksMeditation(maid)
            && !MaidCultivationProgression.busy(maid)
            && (maid.isHomeModeEnable() || maid.m_269323_() != null
            && maid.m_20280_(maid.m_269323_()) <= 144.0D);
    }

    /** Drives trial and companion combat, and unseats maids that may no longer meditate. */
    private static final class CultivationArbitration extends Behavior<EntityMaid> {
        /**
         * Earliest game time for the next melee swing; each swing pushes it 20 ticks ahead, so
         * hits land at most once a second.
         */
        private long nextTrialMelee;
        /**
         * Enemy from the last companion assignment, kept so that when the assignment ends the maid
         * can drop that enemy as her target.
         */
        private LivingEntity companionTarget;

        CultivationArbitration() { super(Map.of(), 1200); }

        @Override protected boolean m_6737_(ServerLevel level, EntityMaid maid, long gameTime) {
            return maid.m_6084_();
        }

        @Override protected void m_6725_(ServerLevel level, EntityMaid maid, long gameTime) {
            // A seated maid who is not held by a player command and fails canMeditate is
            // dismounted first, on every tick, before any combat check.
            if (maid.m_20202_() instanceof SeatEntity && !TlmMaidCommands.controlled(maid)
                    && !canMeditate(maid)) maid.m_8127_();
            MaidCultivationState state = TlmMaidBridge.INSTANCE.find(maid);
            // Parsed as busy OR (state present AND progression status "rolling"); in either case
            // navigation is stopped and the walk target erased, so the maid stays put until the
            // condition clears.
            if (MaidCultivationAccess.hooks().busy(maid) || state != null
                    && "rolling".equals(state.progressState().m_128469_("CurrentProgression")
                    .m_128461_("status"))) {
                maid.m_21573_().m_26573_();
                maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                return;
            }
            LivingEntity target = maid.m_5448_();
            boolean trial = maid.getPersistentData().m_128403_("CultivationTrialTarget");
            LivingEntity assistance = CompanionCombat.assignedEnemy(maid);
            // A trial takes precedence: the companion enemy is ignored while a trial target is
            // stored.
            boolean companion = !trial && assistance != null;
            if (companion) {
                companionTarget = assistance;
                target = assistance;
                maid.m_6274_().m_21879_(MemoryModuleType.f_26372_, assistance);
            } else if (companionTarget != null) {
                // When a companion assignment ends, the target is cleared only if it is still that
                // enemy and no attack task would want it; the remembered enemy is forgotten either
                // way.
                if (!trial && !(maid.getTask() instanceof IAttackTask) && target == companionTarget) {
                    maid.m_6274_().m_21936_(MemoryModuleType.f_26372_);
                    maid.m_6710_(null);
                    target = null;
                }
                companionTarget = null;
            }
            if (trial) {
                // A stored trial opponent that is missing from this level or dead ends the trial
                // through the bridge and skips the rest of this tick.
                Entity opponent = level.m_8791_(maid.getPersistentData().m_128342_("CultivationTrialTarget"));
                if (!(opponent instanceof LivingEntity living) || !living.m_6084_()) {
                    TlmMaidBridge.INSTANCE.trialTarget(maid, null);
                    return;
                }
                target = living;
                maid.m_6274_().m_21879_(MemoryModuleType.f_26372_, living);
                // Against anything other than a wandering cultivator in its COMBAT heart-demon
                // phase, the maid keeps the opponent as her target but stands still.
                if (!(living instanceof WanderingCultivatorEntity demon)
                        || demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.COMBAT) {
                    maid.m_21573_().m_26573_();
                    maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                    return;
                }
            }
            // Combat work runs on one tick in five, staggered by entity id: a maid with id 12 acts
            // when gameTime % 5 is 2, which spreads maids across ticks.
            if (state == null || maid.guiOpening || maid.m_5803_() || maid.isMaidInSittingPose()
                    || target == null || !target.m_6084_()
                    || MaidCultivationAccess.friendly(maid, target)
                    || gameTime % 5 != Math.floorMod(maid.m_19879_(), 5)) return;
            // Ordinary targets are handled only under an attack task, and for them only the spell
            // casting below applies; pursuit and melee are reserved for trial and companion
            // targets.
            if (!trial && !companion && !(maid.getTask() instanceof IAttackTask)) return;
            if (maid.m_20202_() instanceof SeatEntity) maid.m_8127_();
            if (state.autoCast()) MaidCultivationAccess.hooks().combat(maid, state, target);
            // Parsed as (neither trial nor companion) OR busy, so a cast that leaves the maid busy
            // also skips pursuit this tick.
            if (!trial && !companion || MaidCultivationAccess.hooks().busy(maid)) return;
            // Any of these restraints holds the maid still instead of letting her pursue.
            if (TimeStasisHandler.isEntityStopped(maid)
                    || WaterPrisonHandler.isImprisoned(maid)
                    || IceShellRestraintHandler.isRestrained(maid)
                    || SoulHookHandler.isActionLocked(maid)
                    || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
                maid.m_21573_().m_26573_();
                maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                return;
            }
            maid.m_6274_().m_21879_(MemoryModuleType.f_26371_, new EntityTracker(target, true));
            // Reach is twice the maid's width, squared and then compared with squared distance
            // after adding the target's width unsquared; with both widths 0.6, range is 1.2 and
            // the limit is 1.44 + 0.6 = 2.04, about 1.43 blocks.
            double range = maid.m_20205_() * 2.0F;
            // Out of reach or out of sight, she walks toward the moving target at speed 0.7 and
            // checks again on her next active tick.
            if (maid.m_20280_(target) > range * range + target.m_20205_()
                    || !maid.m_142582_(target)) {
                maid.m_6274_().m_21879_(MemoryModuleType.f_26370_,
                    new WalkTarget(new EntityTracker(target, false), 0.7F, 1));
                return;
            }
            maid.m_21573_().m_26573_();
            maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            // Inside reach she stops moving, swings her main hand and attacks, at most once per
            // cooldown.
            if (gameTime >= nextTrialMelee) {
                nextTrialMelee = gameTime + 20L;
                maid.m_6674_(InteractionHand.MAIN_HAND);
                maid.m_7327_(target);
            }
        }
    }

    /**
     * Finds the nearest reachable, unoccupied cushion, walks to it and seats the maid on a freshly
     * spawned SeatEntity. It gives up when canMeditate fails, the maid is already riding, the
     * cushion block is gone or she stops closing distance for 80 ticks.
     */
    private static final class SeekCushion extends Behavior<EntityMaid> {
        /**
         * Cushion being approached; null when no search succeeded and after seating, an
         * occupied-cushion abort or stop.
         */
        private BlockPos goal;
        /**
         * Game time before which no new search runs.
         */
        private long nextSearch;
        /**
         * Game time when distance last shrank enough to count as progress.
         */
        private long lastProgress;
        /**
         * Smallest squared distance to the goal seen so far in the current run.
         */
        private double lastDistance;

        /**
         * A run ends after 400 ticks even if the maid is still walking.
         */
        SeekCushion() { super(Map.of(), 400); }
        @Override protected boolean m_6114_(ServerLevel level, EntityMaid maid) {
            // Searches run at most once every 100 to 119 ticks, offset by entity id so maids
            // spread their scans: id 45 waits 105 ticks.
            if (level.m_46467_() < nextSearch || !canMeditate(maid) || maid.m_20159_()) return false;
            nextSearch = level.m_46467_() + 100L + Math.floorMod(maid.m_19879_(), 20);
            goal = null;
            double best = Double.MAX_VALUE;
            BlockPos origin = maid.m_20183_();
            // Scans a 13 by 5 by 13 box of 845 positions around the maid, skipping unloaded
            // positions, non-cushion blocks and cushions whose seat already has a rider.
            for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-6, -2, -6), origin.m_7918_(6, 2, 6))) {
                if (!level.m_46805_(pos) || !(level.m_8055_(pos).m_60734_() instanceof CushionBlock)
                        || !level.m_6443_(SeatEntity.class, new AABB(pos).m_82400_(0.8),
                        seat -> seat.cushionPosition().equals(pos) && !seat.m_20197_().isEmpty()).isEmpty()) continue;
                // The cushion nearest by squared distance to its block centre wins, and only if it
                // lies inside the maid's restriction area; the position is copied because the
                // range iterator reuses one mutable position.
                double distance = maid.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
                if (distance < best && maid.m_21444_(pos)) {
                    best = distance;
                    goal = pos.m_7949_();
                }
            }
            return goal != null;
        }

        @Override protected void m_6735_(ServerLevel level, EntityMaid maid, long gameTime) {
            // Progress tracking is reset so the 80-tick stall limit counts from this start.
            lastDistance = Double.MAX_VALUE;
            lastProgress = gameTime;
            maid.m_6274_().m_21879_(MemoryModuleType.f_26370_,
                new WalkTarget(new BlockPosTracker(goal), 0.6F, 1));
        }

        @Override protected boolean m_6737_(ServerLevel level, EntityMaid maid, long gameTime) {
            return goal != null && canMeditate(maid) && !maid.m_20159_()
                    && gameTime - lastProgress < 80L && level.m_46805_(goal)
                    && level.m_8055_(goal).m_60734_() instanceof CushionBlock;
        }

        @Override protected void m_6725_(ServerLevel level, EntityMaid maid, long gameTime) {
            // Seating happens within 1.5 blocks of the cushion centre, since 2.25 is 1.5 squared.
            double distance = maid.m_20275_(goal.m_123341_() + 0.5D, goal.m_123342_(), goal.m_123343_() + 0.5D);
            // Only a drop of more than 0.15 in squared distance counts as progress, so jitter in
            // place does not keep the run alive.
            if (distance < lastDistance - 0.15D) {
                lastDistance = distance;
                lastProgress = gameTime;
            }
            if (distance > 2.25D) return; // Walking is left to the walk target; this only seats the maid.
            // If another seat on this cushion gained a rider in the meantime, the goal is dropped;
            // with goal null the continue check fails and the run ends.
            if (!level.m_6443_(SeatEntity.class, new AABB(goal).m_82400_(0.8),
                    seat -> seat.cushionPosition().equals(goal) && !seat.m_20197_().isEmpty()).isEmpty()) {
                goal = null;
                return;
            }
            // The seat is spawned first and the maid is forced to ride it; if riding fails the
            // seat is removed so no empty seat is left, and on success movement is halted.
            SeatEntity seat = new SeatEntity(level, goal);
            if (level.m_7967_(seat)) {
                if (!maid.m_7998_(seat, true)) seat.m_146870_();
                else {
                    maid.m_21573_().m_26573_();
                    maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                }
            }
            // Clearing the goal ends the run after one seating attempt, whether or not it worked.
            goal = null;
        }

        @Override protected void m_6732_(ServerLevel level, EntityMaid maid, long gameTime) {
            // The walk target is erased only if it still points at this cushion, so a walk target
            // set by another behavior is left untouched.
            if (goal != null) maid.m_6274_().m_21952_(MemoryModuleType.f_26370_)
                .ifPresent(target -> {
                    if (target.m_26420_().m_6675_().equals(goal))
                        maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                });
            goal = null;
        }
    }
}
