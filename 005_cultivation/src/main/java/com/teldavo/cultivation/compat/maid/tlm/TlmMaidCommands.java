/*
 * Drives a maid under player orders. apply checks a player's request and writes it into the maid's
 * command tag. tick runs with the level and current time, reads that tag back, and makes the maid
 * pick a target, fight, meditate, hold a spot, follow or patrol. The command tag is the state
 * shared between calls: it holds the order, anchor, target deadlines, melee and flight timers, and
 * the stored flight velocity. Control lasts only while the maid runs MaidCommandTask; restore
 * hands the maid back to the task saved under PreviousTask, and all movement goes through move,
 * which flies when a flight spell is usable and paid for and walks otherwise.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.teldavo.cultivation.compat.maid.MaidCommands;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidCultivationStats;
import com.teldavo.cultivation.compat.maid.MaidEngagementRules;
import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.compat.maid.MaidKnowledge;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TlmMaidCommands {

    private TlmMaidCommands() {
    }

    /**
     * Returns false and changes nothing when any precondition fails: no cultivation state, a
     * failed m_21830_, m_6084_ or m_21523_ check, differing m_9236_ values, m_20280_ above 9216.0
     * (96 squared), an active heart trial, busy progression, or a target the maid may not harm. On
     * success the maid's navigation and two brain memories are cleared before the new order is
     * written.
     */
    public static boolean apply(EntityMaid maid, ServerPlayer player, MaidCommands.Order requested, LivingEntity target) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null || !maid.m_21830_(player) || !maid.m_6084_()
                || maid.m_9236_() != player.m_9236_() || maid.m_20280_(player) > 9216.0
                || maid.m_21523_() || MaidHeartTrial.hasSession(state)
                || MaidCultivationProgression.busy(maid)
                || target != null && !MaidSpellService.canHarm(maid, target)) {
            return false;
        }

        CompoundTag command = state.command();
        command.m_128362_("Commander", player.m_20148_());
        MaidCommands.Order effective = requested;
        // When starting from native mode, the current task id is saved so restore can return to
        // it. A targeted command from native mode runs as FOLLOW with ReturnNative set, so tick
        // hands the maid back once that target lapses.
        if (MaidCommands.order(state) == MaidCommands.Order.NATIVE) {
            command.m_128359_("PreviousTask", maid.getTask().getUid().toString());
            if (target != null) {
                effective = MaidCommands.Order.FOLLOW;
                command.m_128379_("ReturnNative", true);
            }
        }
        MaidCushionOwnership.reclaim(maid, state);
        maid.m_8127_();
        maid.m_21839_(false);
        maid.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
        maid.m_21573_().m_26573_();
        // Without a target, the order replaces the old one and the anchor is fixed again at the
        // maid's current block and dimension. A target command leaves a non-native order as it was
        // and only adds the target.
        if (target == null) {
            stopFlight(maid, state);
            command.m_128359_("Order", effective.name());
            command.m_128356_("Anchor", maid.m_20183_().m_121878_());
            command.m_128359_("Dimension", maid.m_9236_().m_46472_().m_135782_().toString());
            command.m_128473_("Target");
            command.m_128473_("ReturnNative");
        } else {
            if (MaidCommands.order(state) == MaidCommands.Order.NATIVE) {
                command.m_128359_("Order", effective.name());
            }
            command.m_128362_("Target", target.m_20148_());
            // The target expires 1200 counts after the level time read here; tick compares this
            // value against its now argument.
            command.m_128356_("TargetUntil", maid.m_9236_().m_46467_() + 1200L);
            maid.m_6274_().m_21879_(MemoryModuleType.f_26372_, target);
        }

        // A plain NATIVE request ends control at once. Every other case puts the maid on the
        // command task, skipping setTask when that task is already running.
        if (effective == MaidCommands.Order.NATIVE && target == null) {
            restore(maid, state);
        } else if (!maid.getTask().getUid().equals(MaidCommandTask.ID)) {
            maid.setTask(MaidCommandTask.INSTANCE);
        }
        if (target != null && state.autoCast()) {
            MaidCultivationAccess.hooks().combat(maid, state, target);
        }
        MaidCultivationAccess.sync(maid);
        return true;
    }

    /**
     * Reverts to native mode and clears the target, then swaps the task only if the command task
     * is running, so a maid already moved to another task keeps it. When PreviousTask parses to
     * null or names no known task, the idle task is used.
     */
    private static void restore(EntityMaid maid, MaidCultivationState state) {
        stopFlight(maid, state);
        ResourceLocation previous = ResourceLocation.m_135820_(state.command().m_128461_("PreviousTask"));
        state.command().m_128359_("Order", MaidCommands.Order.NATIVE.name());
        state.command().m_128473_("Target");
        state.command().m_128473_("ReturnNative");
        if (maid.getTask().getUid().equals(MaidCommandTask.ID)) {
            maid.setTask(previous == null ? TaskManager.getIdleTask()
                    : TaskManager.findTask(previous).orElse(TaskManager.getIdleTask()));
        }
    }

    public static boolean controlled(EntityMaid maid) {
        return maid.getTask().getUid().equals(MaidCommandTask.ID);
    }

    /**
     * True when any of the listed cultivation restraints holds the maid or the meridian frozen
     * effect is on it; tick then freezes movement and ends flight.
     */
    public static boolean blocked(EntityMaid maid) {
        return TimeStasisHandler.isEntityStopped(maid) || SpiritLockHandler.isEntityLocked(maid)
                || SoulHookHandler.isActionLocked(maid) || WaterPrisonHandler.isImprisoned(maid)
                || IceShellRestraintHandler.isRestrained(maid) || MengPoForceHandler.isControlled(maid)
                || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    /**
     * Guards run in order and each returns early. They cover: no state; the task changed away from
     * the command task, which resets the order to NATIVE; an order already NATIVE or busy
     * progression, which calls restore; a changed Commander, which restores and reclaims the
     * cushion; guiOpening, m_5803_, m_21523_, blocked or busy hooks; and an owner that is missing,
     * fails its checks or is in another level. Only after all of these does targeting and movement
     * run.
     */
    public static void tick(ServerLevel level, EntityMaid maid, long now) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null) {
            return;
        }
        MaidCommands.Order order = MaidCommands.order(state);

        // Another system has switched the maid off the command task, so the stored order is set
        // back to NATIVE without touching the task.
        if (!controlled(maid)) {
            if (order != MaidCommands.Order.NATIVE) {
                stopFlight(maid, state);
                state.command().m_128359_("Order", "NATIVE");
                MaidCushionOwnership.reclaim(maid, state);
            }
            return;
        }
        if (order == MaidCommands.Order.NATIVE) {
            restore(maid, state);
            return;
        }
        CompoundTag command = state.command();
        if (MaidCultivationProgression.busy(maid)) {
            restore(maid, state);
            return;
        }
        // The commander recorded by apply must still equal the value the maid returns from
        // m_21805_; otherwise command control is dropped.
        if (command.m_128403_("Commander") && !command.m_128342_("Commander").equals(maid.m_21805_())) {
            restore(maid, state);
            MaidCushionOwnership.reclaim(maid, state);
            return;
        }
        if (maid.guiOpening || maid.m_5803_() || maid.m_21523_() || blocked(maid)
                || MaidCultivationAccess.hooks().busy(maid)) {
            maid.m_21573_().m_26573_();
            maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            if (blocked(maid)) {
                stopFlight(maid, state);
            }
            return;
        }

        LivingEntity owner = maid.m_269323_();
        if (owner == null || !owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != level) {
            stopFlight(maid, state);
            halt(maid);
            return;
        }

        LivingEntity assigned = null;
        boolean hasAssigned = command.m_128403_("Target");
        // An assigned target is kept only while it is a living entity found in this level, before
        // TargetUntil, within the 9216.0 bound and harmable. Otherwise it is removed, and a
        // ReturnNative command ends control at that point.
        if (hasAssigned) {
            Entity entity = level.m_8791_(command.m_128342_("Target"));
            if (entity instanceof LivingEntity living && now < command.m_128454_("TargetUntil")
                    && maid.m_20280_(living) <= 9216.0 && MaidSpellService.canHarm(maid, living)) {
                assigned = living;
            } else {
                command.m_128473_("Target");
                if (command.m_128471_("ReturnNative")) {
                    restore(maid, state);
                    return;
                }
            }
        }
        BlockPos anchor = BlockPos.m_122022_(command.m_128454_("Anchor"));
        // After a dimension change the stored anchor belongs to another world, so it is reset to
        // the maid's current block.
        if (!command.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) {
            anchor = maid.m_20183_();
            command.m_128356_("Anchor", anchor.m_121878_());
            command.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        }
        LivingEntity hostile = assigned;
        // PATROL guards the anchor centre and FOLLOW guards the owner. The maid's current target
        // is kept only if it is harmable and within the 1024.0 bound (32 squared) of that point.
        if (hostile == null && (order == MaidCommands.Order.PATROL || order == MaidCommands.Order.FOLLOW)) {
            hostile = maid.m_5448_();
            Vec3 defense = order == MaidCommands.Order.PATROL ? Vec3.m_82512_(anchor) : owner.m_20182_();
            if (hostile != null && (!MaidSpellService.canHarm(maid, hostile)
                    || hostile.m_20182_().m_82557_(defense) > 1024.0)) {
                hostile = null;
            }
            // The scan is spread over ten time slots by the maid's m_19879_ value, and floorMod
            // keeps a negative value in 0..9. With a value of 23, the box built around the defence
            // point with 20.0 is searched only when now % 10 is 3, and the match with the smallest
            // m_20280_ wins.
            if (hostile == null && now % 10 == Math.floorMod(maid.m_19879_(), 10)) {
                hostile = level.m_6443_(LivingEntity.class, new AABB(defense, defense).m_82400_(20.0),
                        candidate -> hostile(maid, owner, candidate) && MaidSpellService.canHarm(maid, candidate)
                                && maid.m_142582_(candidate))
                        .stream().min(Comparator.comparingDouble(maid::m_20280_)).orElse(null);
            }
        }
        if (hostile != null) {
            MaidCushionOwnership.reclaim(maid, state);
            maid.m_8127_();
            maid.m_6274_().m_21879_(MemoryModuleType.f_26372_, hostile);
            maid.m_21563_().m_24960_(hostile, 30.0F, 30.0F);
            // The combat hook runs in one of five slots, so at most every fifth count; if it
            // leaves the maid busy, movement is skipped for this call.
            if (state.autoCast() && now % 5 == Math.floorMod(maid.m_19879_(), 5)) {
                MaidCultivationAccess.hooks().combat(maid, state, hostile);
            }
            if (MaidCultivationAccess.hooks().busy(maid)) {
                return;
            }
            // While a ranged window set elsewhere names this same hostile and the m_142582_ check
            // passes, the maid keeps a casting distance instead of closing in.
            if (state.autoCast() && now < command.m_128454_("RangedUntil") && command.m_128403_("RangedTarget")
                    && command.m_128342_("RangedTarget").equals(hostile.m_20148_()) && maid.m_142582_(hostile)) {
                rangedPosition(maid, state, hostile, now);
                return;
            }
            // meleeRange is the square of twice the maid's m_20205_ value plus the hostile's
            // value. With 0.6 for both, that gives 1.44 + 0.6 = 2.04, compared against m_20280_.
            // MeleeUntil limits swings to one per 20 counts.
            double reach = maid.m_20205_() * 2.0F;
            double meleeRange = reach * reach + hostile.m_20205_();
            if (maid.m_20280_(hostile) <= meleeRange && maid.m_142582_(hostile)) {
                halt(maid);
                if (now >= command.m_128454_("MeleeUntil")) {
                    command.m_128356_("MeleeUntil", now + 20L);
                    maid.m_6674_(InteractionHand.MAIN_HAND);
                    maid.m_7327_(hostile);
                }
            } else {
                move(maid, state, hostile.m_20182_(), now, 1.6);
            }
            return;
        }
        // No hostile remains, so the stored attack memory is cleared before the order's idle
        // behaviour runs. Only meditation keeps the cushion; every other branch reclaims it.
        maid.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        if (order == MaidCommands.Order.MEDITATE) {
            stopFlight(maid, state);
            MaidCushionOwnership.meditate(maid, state, now);
            return;
        }
        MaidCushionOwnership.reclaim(maid, state);
        if (order == MaidCommands.Order.STAY) {
            stopFlight(maid, state);
            walk(maid, Vec3.m_82539_(anchor), now, 0.7);
            return;
        }
        if (order == MaidCommands.Order.FOLLOW) {
            move(maid, state, owner.m_20182_(), now, 2.7);
            return;
        }
        // Any order that reaches this point patrols, picking a new point around the anchor
        // whenever PatrolUntil has passed. With a random angle factor of 0.25 the angle is pi/2,
        // and a distance factor of 0.5 gives 6.5, so the offset truncates to (0, 0, 6). A point
        // rejected by the level check leaves PatrolUntil unchanged, so another point is tried on
        // the next call.
        stopFlight(maid, state);
        if (now >= command.m_128454_("PatrolUntil")) {
            double angle = maid.m_217043_().m_188500_() * Math.PI * 2.0;
            double distance = 3.0 + maid.m_217043_().m_188500_() * 7.0;
            BlockPos point = anchor.m_7918_((int) (Math.cos(angle) * distance), 0, (int) (Math.sin(angle) * distance));
            if (level.m_46805_(point)) {
                command.m_128356_("PatrolPoint", point.m_121878_());
                command.m_128356_("PatrolUntil", now + 120L);
            }
        }
        walk(maid, Vec3.m_82539_(BlockPos.m_122022_(command.m_128454_("PatrolPoint"))), now, 1.0);
    }

    /**
     * Restricted candidates count only when provoked. Others count if they are a Monster, a Mob
     * whose m_5448_ is the owner or the maid, or what the owner or maid returns from m_21188_
     * while its f_19797_ minus m_21213_ is under 200.
     */
    private static boolean hostile(EntityMaid maid, LivingEntity owner, LivingEntity candidate) {
        if (MaidEngagementRules.isRestricted(candidate)) {
            return MaidEngagementRules.provoked(maid, candidate);
        }
        return candidate instanceof Monster
                || (candidate instanceof Mob mob && (mob.m_5448_() == owner || mob.m_5448_() == maid))
                || owner.m_21188_() == candidate && owner.f_19797_ - owner.m_21213_() < 200
                || maid.m_21188_() == candidate && maid.f_19797_ - maid.m_21213_() < 200;
    }

    public static void halt(EntityMaid maid) {
        maid.m_21573_().m_26573_();
        maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
    }

    /**
     * The band check compares against 64 and 256, the squares of min and max, and inside that band
     * the maid stands still. Too close, the goal is 8 along away from the maid's own spot; too
     * far, it is 12 along away from the target. side swaps two of away's components and negates
     * one, giving a vector at right angles to away, scaled by 3 or -3 by the parity of m_19879_. A
     * goal that fails the level check halts the maid instead.
     */
    private static void rangedPosition(EntityMaid maid, MaidCultivationState state, LivingEntity target, long now) {
        double distance = maid.m_20280_(target);
        double min = 8.0;
        double max = 16.0;
        if (distance >= min * min && distance <= max * max) {
            halt(maid);
            return;
        }
        Vec3 away = maid.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
        // When the two positions coincide, away would have no direction, so a fixed unit vector
        // chosen by parity is used.
        if (away.m_82556_() < 1.0E-4) {
            away = new Vec3((maid.m_19879_() & 1) == 0 ? 1 : -1, 0, 0);
        }
        away = away.m_82541_();
        Vec3 side = new Vec3(-away.f_82481_, 0, away.f_82479_)
                .m_82490_((maid.m_19879_() & 1) == 0 ? 3 : -3);
        Vec3 goal = distance < min * min
                ? maid.m_20182_().m_82549_(away.m_82490_(min)).m_82549_(side)
                : target.m_20182_().m_82549_(away.m_82490_(12.0)).m_82549_(side);
        if (!((ServerLevel) maid.m_9236_()).m_46805_(BlockPos.m_274446_(goal))) {
            halt(maid);
            return;
        }
        move(maid, state, goal, now, 1.5);
    }

    /**
     * Halts once the squared gap is within closeEnough squared. The navigation call with factor
     * 0.65 is reissued only in the maid's ten-slot time slot, or sooner when m_26571_ returns
     * true, so the path is not rebuilt on every call.
     */
    static void walk(EntityMaid maid, Vec3 target, long now, double closeEnough) {
        if (maid.m_20182_().m_82557_(target) <= closeEnough * closeEnough) {
            halt(maid);
            return;
        }
        if (now % 10 == Math.floorMod(maid.m_19879_(), 10) || maid.m_21573_().m_26571_()) {
            maid.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.65);
        }
    }

    /**
     * Prefers QI_FLIGHT. SWORD_FLIGHT also needs the spell configured and either a SwordItem in
     * hand or a flight sword among the treasures. Returns null when neither applies, and move then
     * walks.
     */
    private static Spell flight(EntityMaid maid, MaidCultivationState state) {
        if (MaidKnowledge.usable(state, Spell.QI_FLIGHT)) {
            return Spell.QI_FLIGHT;
        }
        if (MaidKnowledge.usable(state, Spell.SWORD_FLIGHT) && state.configured(Spell.SWORD_FLIGHT)
                && (maid.m_21205_().m_41720_() instanceof SwordItem
                || SwordFlightHandler.firstFlightSwordTreasureIndex(state.data()) >= 0)) {
            return Spell.SWORD_FLIGHT;
        }
        return null;
    }

    private static void move(EntityMaid maid, MaidCultivationState state, Vec3 target, long now, double closeEnough) {
        CompoundTag command = state.command();
        Spell spell = flight(maid, state);
        boolean active = command.m_128471_("Flying");
        // Flight starts only when the target is more than 2.0 higher, and continues while already
        // flying until the m_20096_ check returns true.
        boolean needed = target.f_82480_ - maid.m_20186_() > 2.0 || active && !maid.m_20096_();
        if (spell == null || !needed) {
            stopFlight(maid, state);
            walk(maid, target, now, closeEnough);
            return;
        }
        // Qi is charged once per 20-count window, using spellCost over a base of 25 for QI_FLIGHT
        // or 5 for SWORD_FLIGHT; without enough Qi the maid stops flying and walks.
        if (!active || now >= command.m_128454_("FlightPaidUntil")) {
            long cost = MaidCultivationStats.spellCost(maid, state, spell, spell == Spell.QI_FLIGHT ? 25L : 5L);
            if (state.data().getCurrentQi() < cost) {
                stopFlight(maid, state);
                walk(maid, target, now, closeEnough);
                return;
            }
            state.data().setCurrentQi(state.data().getCurrentQi() - cost);
            command.m_128356_("FlightPaidUntil", now + 20L);
        }
        // The gravity flag is saved only when flight begins, so stopFlight restores the value from
        // before flight rather than the forced true.
        if (!active) {
            command.m_128379_("PreviousNoGravity", maid.m_20068_());
        }
        if (spell == Spell.SWORD_FLIGHT) {
            int slot = SwordFlightHandler.firstFlightSwordTreasureIndex(state.data());
            if (slot >= 0) {
                command.m_128365_("FlightSword", state.data().getTreasureSlot(slot).m_41739_(new CompoundTag()));
            }
        }
        command.m_128379_("Flying", true);
        command.m_128359_("FlightSpell", spell.id());
        maid.m_20242_(true);
        maid.f_19789_ = 0.0F;
        halt(maid);

        Vec3 delta = target.m_82546_(maid.m_20182_());
        double distance = delta.m_82553_();
        // Speed toward the target is min(0.48, (distance - closeEnough) * 0.18). At distance 5
        // with closeEnough 2.7 that is 0.414, at distance 10 it caps at 0.48, and within
        // closeEnough it is zero. The result is combined with the stored Vx/Vy/Vz using factor
        // 0.22, so speed changes build up over several calls.
        Vec3 desired = distance > closeEnough
                ? delta.m_82541_().m_82490_(Math.min(0.48, (distance - closeEnough) * 0.18))
                : Vec3.f_82478_;
        Vec3 previous = new Vec3(command.m_128459_("Vx"), command.m_128459_("Vy"), command.m_128459_("Vz"));
        Vec3 velocity = previous.m_165921_(desired, 0.22);
        // Turning is skipped when m_165925_ of the delta is 0.1 or less; otherwise the heading
        // steps toward the target with a limit of 12.0 per call.
        if (delta.m_165925_() > 0.1) {
            float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * 180.0 / Math.PI);
            maid.m_146922_(Mth.m_14148_(maid.m_146908_(), yaw, 12.0F));
            maid.m_5618_(maid.m_146908_());
        }
        // Inside 70 percent of closeEnough the velocity is halved so the maid settles near the
        // target.
        if (distance < closeEnough * 0.7) {
            velocity = velocity.m_82490_(0.5);
        }
        maid.m_6478_(MoverType.SELF, velocity);
        maid.m_20256_(Vec3.f_82478_);
        command.m_128347_("Vx", velocity.f_82479_);
        command.m_128347_("Vy", velocity.f_82480_);
        command.m_128347_("Vz", velocity.f_82481_);
        // Once the m_20096_ check holds and the target is at most 1.5 above, flight ends and
        // walking takes over.
        if (maid.m_20096_() && target.f_82480_ <= maid.m_20186_() + 1.5) {
            stopFlight(maid, state);
        }
    }

    /**
     * Does nothing when not flying, so it can be called on every path. Zeroing the stored velocity
     * makes the next flight start from rest, and the FlightSword entry is dropped.
     */
    public static void stopFlight(EntityMaid maid, MaidCultivationState state) {
        CompoundTag command = state.command();
        if (!command.m_128471_("Flying")) {
            return;
        }
        maid.m_20242_(command.m_128471_("PreviousNoGravity"));
        command.m_128379_("Flying", false);
        command.m_128473_("FlightSword");
        command.m_128347_("Vx", 0.0);
        command.m_128347_("Vy", 0.0);
        command.m_128347_("Vz", 0.0);
    }
}
