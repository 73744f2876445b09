/*
 * Adds the cultivation mod's AI to each maid's brain: two core behaviors run every tick while the
 * maid's m_6084_ holds, and one cushion-seeking behavior runs in the idle and work lists.
 * CultivationArbitration moves a maid off a seat when she can't meditate, freezes her while a
 * progression is rolling, and drives auto-cast combat and trial duels. FlagArbitration hands
 * control to TlmMaidCommands each tick. SeekCushion walks an eligible maid to a free cushion and
 * seats her there. Both CultivationArbitration and SeekCushion use canMeditate, so she is moved
 * off a seat under the same conditions that let her look for one.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.phys.AABB;

final class MaidCultivationBrain implements IExtraMaidBrain {
    @Override
    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getCoreBehaviors() {
        // Priority 0 places cultivation arbitration ahead of the command tick at 100.
        return List.of(Pair.of(0, new CultivationArbitration()), Pair.of(100, new FlagArbitration()));
    }

    @Override
    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getIdleBehaviors() {
        return List.of(Pair.of(4, new SeekCushion()));
    }

    @Override
    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getWorkBehaviors() {
        // The work list gets its own SeekCushion instance, so its search timer and goal are
        // separate from the idle one.
        return List.of(Pair.of(4, new SeekCushion()));
    }

    /**
     * Forwards each run to TlmMaidCommands.tick; it has no memory requirements and no start
     * condition of its own.
     */
    private static final class FlagArbitration extends Behavior<EntityMaid> {
        FlagArbitration() {
            super(Map.of(), 1200);
        }

        @Override
        protected boolean m_6737_(ServerLevel level, EntityMaid maid, long gameTime) {
            return maid.m_6084_();
        }

        @Override
        protected void m_6725_(ServerLevel level, EntityMaid maid, long gameTime) {
            TlmMaidCommands.tick(level, maid, gameTime);
        }
    }

    /**
     * Every check must pass: auto-cultivate on, idle task, no GUI open, no sitting pose, no attack
     * target, any m_21188_ set more than 120 ticks ago, no hook or progression busy, and either
     * home mode on or the m_269323_ entity within 144 by m_20280_.
     */
    private static boolean canMeditate(EntityMaid maid) {
        var state = TlmMaidBridge.INSTANCE.find(maid);
        return state != null && state.autoCultivate()
                && maid.m_21824_() && maid.m_6084_()
                && maid.getTask().getUid().equals(TaskIdle.UID)
                && !maid.guiOpening && !maid.m_5803_()
                && !maid.isMaidInSittingPose() && !maid.m_21523_()
                && maid.m_5448_() == null && (maid.m_21188_() == null
                || maid.f_19797_ - maid.m_21213_() > 120)
                && !MaidCultivationAccess.hooks().blocksMeditation(maid)
                && !MaidCultivationProgression.busy(maid)
                && (maid.isHomeModeEnable()
                || (maid.m_269323_() != null
                && maid.m_20280_(maid.m_269323_()) <= 144));
    }

    private static final class CultivationArbitration extends Behavior<EntityMaid> {
        /**
         * Game time before which no further trial melee swing is made, giving a 20-tick cooldown.
         */
        private long nextTrialMelee;

        CultivationArbitration() {
            super(Map.of(), 1200);
        }

        @Override
        protected boolean m_6737_(ServerLevel level, EntityMaid maid, long gameTime) {
            return maid.m_6084_();
        }

        @Override
        protected void m_6725_(ServerLevel level, EntityMaid maid, long gameTime) {
            // Unseats a maid on a SeatEntity once meditation is no longer allowed, unless player
            // commands hold her.
            if (maid.m_20202_() instanceof SeatEntity
                    && !TlmMaidCommands.controlled(maid)
                    && !canMeditate(maid)) {
                maid.m_8127_();
            }
            var state = TlmMaidBridge.INSTANCE.find(maid);
            // While a hook is busy or the current progression's status is "rolling", navigation
            // stops and the walk target is cleared, so nothing below runs.
            if (MaidCultivationAccess.hooks().busy(maid)
                    || state != null
                    && "rolling".equals(state.progressState().m_128469_("CurrentProgression")
                    .m_128461_("status"))) {
                maid.m_21573_().m_26573_();
                maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                return;
            }
            var target = maid.m_5448_();
            // The trial target is stored as a UUID in persistent data and looked up again each
            // tick.
            var trial = maid.getPersistentData().m_128403_("CultivationTrialTarget");
            if (trial) {
                // a trial opponent overrides the regular attack target
                var owner = level.m_8791_(maid.getPersistentData().m_128342_("CultivationTrialTarget"));
                // A missing, non-living or no longer m_6084_ opponent ends the trial through the
                // bridge.
                if (!(owner instanceof LivingEntity demon) || !demon.m_6084_()) {
                    TlmMaidBridge.INSTANCE.trialTarget(maid, null);
                    return;
                }
                target = demon;
                maid.m_6274_().m_21879_(MemoryModuleType.f_26372_, demon);
                // The opponent is kept in memory, but the maid stands still until it is a
                // WanderingCultivatorEntity in its COMBAT phase.
                if (!(demon instanceof WanderingCultivatorEntity trialDemon)
                        || trialDemon.heartDemonPhase()
                        != WanderingCultivatorEntity.HeartDemonPhase.COMBAT) {
                    maid.m_21573_().m_26573_();
                    maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                    return;
                }
            }
            // The modulo check staggers maids: each goes on only on ticks whose remainder by 5
            // matches her m_19879_ by 5, e.g. m_19879_ 12 acts on ticks 2, 7, 12; floorMod keeps
            // negative values within 0 to 4.
            if (state == null || maid.guiOpening || maid.m_5803_()
                    || maid.isMaidInSittingPose() || target == null
                    || !target.m_6084_()
                    || MaidCultivationAccess.friendly(maid, target)
                    || gameTime % 5 != Math.floorMod(maid.m_19879_(), 5)) {
                return;
            }
            // Outside a trial, combat only happens under an IAttackTask.
            if (!trial && !(maid.getTask() instanceof IAttackTask)) {
                return;
            }
            // Fighting takes priority over meditating, so she leaves the seat first.
            if (maid.m_20202_() instanceof SeatEntity) {
                maid.m_8127_();
            }
            if (state.autoCast()) {
                MaidCultivationAccess.hooks().combat(maid, state, target);
            }
            // Only trials get the scripted melee below; ordinary attack tasks rely on their own
            // behaviors.
            if (!trial || MaidCultivationAccess.hooks().busy(maid)) {
                return;
            }
            // Any of these restraints holds the maid in place rather than chasing.
            if (TimeStasisHandler.isEntityStopped(maid)
                    || WaterPrisonHandler.isImprisoned(maid)
                    || IceShellRestraintHandler.isRestrained(maid)
                    || SoulHookHandler.isActionLocked(maid)
                    || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
                maid.m_21573_().m_26573_();
                maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                return;
            }
            maid.m_6274_().m_21879_(MemoryModuleType.f_26371_,
                    new EntityTracker(target, true));
            // Reach uses the maid's m_20205_ doubled, squared, plus the target's m_20205_; with
            // 0.6 for both, 1.2 squared is 1.44, plus 0.6 gives 2.04.
            double reach = maid.m_20205_() * 2.0F;
            double reachSquared = reach * reach + target.m_20205_();
            if (maid.m_20280_(target) > reachSquared
                    || !maid.m_142582_(target)) {
                maid.m_6274_().m_21879_(MemoryModuleType.f_26370_,
                        new WalkTarget(new EntityTracker(target, false), 0.7F, 1));
                return;
            }
            maid.m_21573_().m_26573_();
            maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            // Stopping and clearing the walk target keeps her in place while she swings at most
            // once per 20 ticks.
            if (gameTime >= nextTrialMelee) {
                nextTrialMelee = gameTime + 20;
                maid.m_6674_(InteractionHand.MAIN_HAND);
                maid.m_7327_(target);
            }
        }
    }

    /**
     * Holds one pending cushion goal plus the progress timer used to drop the walk when it stalls.
     */
    private static final class SeekCushion extends Behavior<EntityMaid> {
        private BlockPos goal;
        private long nextSearch;
        /**
         * Last game time the distance to the goal dropped noticeably; 80 ticks without such a drop
         * ends the behavior.
         */
        private long lastProgress;
        private double lastDistance;

        SeekCushion() {
            super(Map.of(), 400);
        }

        @Override
        protected boolean m_6114_(ServerLevel level, EntityMaid maid) {
            // Searches are spaced out and skipped while meditation isn't allowed or while m_20159_
            // holds.
            if (level.m_46467_() < nextSearch || !canMeditate(maid)
                    || maid.m_20159_()) {
                return false;
            }
            // Spacing is 100 ticks plus m_19879_ mod 20, e.g. 37 gives 117, so maids don't all
            // scan on the same tick.
            nextSearch = level.m_46467_() + 100 + Math.floorMod(maid.m_19879_(), 20);
            goal = null;
            var best = Double.MAX_VALUE;
            var origin = maid.m_20183_();
            // nearest free cushion within the search box
            for (var pos : BlockPos.m_121940_(
                    origin.m_7918_(-6, -2, -6), origin.m_7918_(6, 2, 6))) {
                // Scans a 13 by 5 by 13 box for cushion blocks with no occupied SeatEntity bound
                // to that position.
                if (level.m_46805_(pos) && level.m_8055_(pos).m_60734_()
                        instanceof CushionBlock
                        && level.m_6443_(SeatEntity.class, new AABB(pos).m_82400_(.8),
                        seat -> seat.cushionPosition().equals(pos) && !seat.m_20197_().isEmpty()).isEmpty()) {
                    var distance = maid.m_20275_(pos.m_123341_() + .5,
                            pos.m_123342_(), pos.m_123343_() + .5);
                    // Keeps the closest candidate, measured to the block's horizontal center, that
                    // also passes m_21444_.
                    if (distance < best && maid.m_21444_(pos)) {
                        best = distance;
                        goal = pos.m_7949_();
                    }
                }
            }
            return goal != null;
        }

        @Override
        protected void m_6735_(ServerLevel level, EntityMaid maid, long gameTime) {
            // Starting from MAX_VALUE makes the first measured distance count as progress.
            lastDistance = Double.MAX_VALUE;
            lastProgress = gameTime;
            maid.m_6274_().m_21879_(MemoryModuleType.f_26370_,
                    new WalkTarget(new BlockPosTracker(goal), 0.6F, 1));
        }

        @Override
        protected boolean m_6737_(ServerLevel level, EntityMaid maid, long gameTime) {
            // Continues only while the goal is still a cushion, meditation is allowed and progress
            // hasn't stalled for 80 ticks.
            return goal != null && canMeditate(maid) && !maid.m_20159_()
                    && gameTime - lastProgress < 80 && level.m_46805_(goal)
                    && level.m_8055_(goal).m_60734_() instanceof CushionBlock;
        }

        @Override
        protected void m_6725_(ServerLevel level, EntityMaid maid, long gameTime) {
            var distance = maid.m_20275_(goal.m_123341_() + .5, goal.m_123342_(), goal.m_123343_() + .5);
            // A drop must exceed 0.15 to count: from 9.0, a reading of 8.9 doesn't reset the
            // timer, 8.8 does.
            if (distance < lastDistance - .15) {
                lastDistance = distance;
                lastProgress = gameTime;
            }
            // Seating is tried only once the measure to the cushion center is at most 2.25.
            if (distance > 2.25) {
                return;
            }
            // Another maid may have taken the cushion during the walk; clearing the goal ends the
            // behavior.
            if (!level.m_6443_(SeatEntity.class, new AABB(goal).m_82400_(.8),
                    seat -> seat.cushionPosition().equals(goal)
                            && !seat.m_20197_().isEmpty()).isEmpty()) {
                goal = null;
                return;
            }
            var seat = new SeatEntity(level, goal);
            // If riding the new seat fails, the seat is discarded so no empty seat stays on the
            // cushion.
            if (level.m_7967_(seat)) {
                if (!maid.m_7998_(seat, true)) {
                    seat.m_146870_();
                } else {
                    maid.m_21573_().m_26573_();
                    maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                }
            }
            // Clearing the goal after any attempt makes the continue check fail, ending the
            // behavior.
            goal = null;
        }

        @Override
        protected void m_6732_(ServerLevel level, EntityMaid maid, long gameTime) {
            // Clears the walk target only if it still points at this goal, leaving targets set by
            // other behaviors.
            if (goal != null) {
                maid.m_6274_().m_21952_(MemoryModuleType.f_26370_).ifPresent(target -> {
                    if (target.m_26420_().m_6675_().equals(goal)) {
                        maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                    }
                });
            }
            goal = null;
        }
    }
}
