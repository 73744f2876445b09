/*
 * Runs player-issued orders for a maid entity, with all order state kept in the CompoundTag
 * returned by state.command(). apply checks the request, writes the order, commander, anchor and
 * optional target into that tag, and switches the maid onto the command task. tick reads the same
 * tag on each call to mirror a manually chosen native command task, to hand control to crafting or
 * herb jobs, and then to attack, meditate, stay, follow or patrol. restore puts back the task
 * saved under PreviousTask. Movement goes through move and walk, and move defers to flight
 * whenever flight owns movement.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.teldavo.cultivation.compat.maid.MaidCommands;
import com.teldavo.cultivation.compat.maid.MaidCraftingJobs;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidEngagementRules;
import com.teldavo.cultivation.compat.maid.MaidFlight;
import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.compat.maid.MaidRampageRules;
import com.teldavo.cultivation.cultivation.companion.CompanionCombat;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TlmMaidCommands {
    private TlmMaidCommands() {}

    /**
     * Returns false and changes nothing when there is no cultivation state, or when the owner,
     * alive, same-level, distance, trial and progression checks fail. The distance check compares
     * m_20280_ with 96.0 * 96.0 = 9216. On success it returns true after rewriting the command tag
     * and syncing.
     */
    public static boolean apply(EntityMaid maid, ServerPlayer player, MaidCommands.Order requested, LivingEntity target) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null || !maid.m_21830_(player) || !maid.m_6084_() || maid.m_9236_() != player.m_9236_()
                || maid.m_20280_(player) > 96.0 * 96.0 || maid.m_21523_() || MaidHeartTrial.hasSession(state)
                || MaidCultivationProgression.busy(maid))
            return false;
        // This check runs after the state checks, so an order against a target the maid may not
        // harm is refused before any tag is touched.
        if (target != null && !MaidSpellService.canHarm(maid, target))
            return false;
        CompoundTag command = state.command();
        MaidCommands.Order order = requested;
        command.m_128473_("NativeTask");
        command.m_128362_("Commander", player.m_20148_());
        // PreviousTask is saved only while the current order is NATIVE, so chained commands keep
        // the first native task. A target given from native mode becomes a FOLLOW order marked
        // ReturnNative, so the maid goes back once the target is dropped.
        if (MaidCommands.order(state) == MaidCommands.Order.NATIVE) {
            command.m_128359_("PreviousTask", maid.getTask().getUid().toString());
            if (target != null) {
                order = MaidCommands.Order.FOLLOW;
                command.m_128379_("ReturnNative", true);
            }
        }
        MaidCushionOwnership.reclaim(maid, state);
        maid.m_8127_();
        maid.m_21839_(false);
        // Both memories are cleared and navigation is stopped first, so no earlier attack target
        // or walk goal survives into the new order.
        maid.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
        maid.m_21573_().m_26573_();
        // An order with no target re-anchors at the maid's current block and dimension and clears
        // any earlier target. An order with a target keeps the existing order unless it was
        // NATIVE.
        if (target == null) {
            stopFlight(maid, state);
            command.m_128359_("Order", order.name());
            command.m_128356_("Anchor", maid.m_20183_().m_121878_());
            command.m_128359_("Dimension", maid.m_9236_().m_46472_().m_135782_().toString());
            command.m_128473_("Target");
            command.m_128473_("ReturnNative");
        } else {
            if (MaidCommands.order(state) == MaidCommands.Order.NATIVE)
                command.m_128359_("Order", order.name());
            command.m_128362_("Target", target.m_20148_());
            // The target expires 1200 game ticks after the order, for example at 6200 when given
            // at tick 5000; tick drops it after that.
            command.m_128356_("TargetUntil", maid.m_9236_().m_46467_() + 1200L);
            maid.m_6274_().m_21879_(MemoryModuleType.f_26372_, target);
        }
        // Only a targetless NATIVE request goes straight back to the saved task. Every other
        // request puts the maid on the command task if she is not on it already.
        if (requested == MaidCommands.Order.NATIVE && target == null)
            restore(maid, state);
        else if (!maid.getTask().getUid().equals(MaidCommandTask.ID))
            maid.setTask(MaidCommandTask.INSTANCE);
        if (target != null && state.autoCast())
            MaidCultivationAccess.hooks().combat(maid, state, target);
        MaidCultivationAccess.sync(maid);
        return true;
    }

    /**
     * Gives control back to the task named by PreviousTask, falling back to the idle task when the
     * id does not parse or is not registered. The task is swapped only while the command task is
     * active, so a task the player picked meanwhile is left alone.
     */
    private static void restore(EntityMaid maid, MaidCultivationState state) {
        stopFlight(maid, state);
        ResourceLocation uid = ResourceLocation.m_135820_(state.command().m_128461_("PreviousTask"));
        state.command().m_128359_("Order", MaidCommands.Order.NATIVE.name());
        state.command().m_128473_("Target");
        state.command().m_128473_("ReturnNative");
        if (maid.getTask().getUid().equals(MaidCommandTask.ID))
            maid.setTask(uid == null ? TaskManager.getIdleTask()
                    : TaskManager.findTask(uid).orElse(TaskManager.getIdleTask()));
    }

    /**
     * True for the command task itself and for any MaidNativeCommandTask. tick treats all other
     * tasks as free of command control.
     */
    public static boolean controlled(EntityMaid maid) {
        return maid.getTask().getUid().equals(MaidCommandTask.ID) || maid.getTask() instanceof MaidNativeCommandTask;
    }

    /**
     * Used to freeze the maid in place. tick also stops flight when any of these restraint or
     * effect checks holds.
     */
    public static boolean blocked(EntityMaid maid) {
        return TimeStasisHandler.isEntityStopped(maid) || SpiritLockHandler.isEntityLocked(maid)
                || SoulHookHandler.isActionLocked(maid) || WaterPrisonHandler.isImprisoned(maid)
                || IceShellRestraintHandler.isRestrained(maid) || MengPoForceHandler.isControlled(maid)
                || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    /**
     * Control is handed out in a fixed order each call: trial sessions, native-task mirroring,
     * herb and crafting jobs, uncontrolled auto-defence, then the order itself. An earlier step
     * that returns keeps later steps from moving the maid.
     */
    public static void tick(ServerLevel level, EntityMaid maid, long gameTime) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null)
            return;
        if (MaidHeartTrial.hasSession(state) || MaidHeartTrial.preparing(maid))
            return;
        // A native command task whose uid differs from the stored NativeTask counts as newly
        // chosen. Its order is copied into the tag once, and the uid comparison stops the copy
        // from repeating on later ticks.
        if (maid.getTask() instanceof MaidNativeCommandTask manual
                && !manual.getUid().toString().equals(state.command().m_128461_("NativeTask"))) {
            MaidCushionOwnership.reclaim(maid, state);
            maid.m_8127_();
            stopFlight(maid, state);
            halt(maid);
            CompoundTag command = state.command();
            command.m_128359_("NativeTask", manual.getUid().toString());
            command.m_128359_("Order", manual.order().name());
            command.m_128356_("Anchor", maid.m_20183_().m_121878_());
            command.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            command.m_128473_("Target");
            command.m_128473_("ReturnNative");
            command.m_128473_("CushionGoal");
            command.m_128473_("CushionSearch");
            // Commander is updated only when m_21805_ returns a value, so a missing one keeps the
            // previous commander.
            if (maid.m_21805_() != null)
                command.m_128362_("Commander", maid.m_21805_());
            maid.m_6274_().m_21936_(MemoryModuleType.f_26372_);
            // Picking the meditate order also turns on auto-cultivation.
            if (manual.order() == MaidCommands.Order.MEDITATE)
                state.autoCultivate(true);
            MaidCultivationAccess.sync(maid);
        }
        MaidCraftingTask.observe(maid);
        MaidHerbHarvest.observe(maid);
        // A herb harvest or crafting step that reports activity takes the whole tick, so command
        // movement cannot fight it.
        if (MaidHerbHarvest.tick(level, maid, gameTime))
            return;
        if (MaidCraftingJobs.tick(level, maid, gameTime) || MaidCraftingTask.ownsMovement(maid))
            return;
        MaidCommands.Order order = MaidCommands.order(state);
        // When no command task is active, any leftover order is reset to NATIVE. If the maid is
        // free and owned by a server player, an owner threat is answered through apply with
        // FOLLOW, which puts her under command.
        if (!controlled(maid)) {
            state.command().m_128473_("NativeTask");
            if (order != MaidCommands.Order.NATIVE) {
                stopFlight(maid, state);
                state.command().m_128359_("Order", MaidCommands.Order.NATIVE.name());
                MaidCushionOwnership.reclaim(maid, state);
            }
            if (!maid.guiOpening && !maid.m_5803_() && !maid.m_21523_() && !blocked(maid)
                    && !MaidCultivationProgression.busy(maid) && !MaidCultivationAccess.hooks().busy(maid)
                    && maid.m_269323_() instanceof ServerPlayer owner) {
                LivingEntity threat = MaidEngagementRules.ownerThreat(maid);
                if (threat != null && !CompanionCombat.blocks(maid, owner))
                    apply(maid, owner, MaidCommands.Order.FOLLOW, threat);
            }
            return;
        }
        if (order == MaidCommands.Order.NATIVE) {
            restore(maid, state);
            return;
        }
        CompoundTag command = state.command();
        // During progression the native task is only halted, while the command task is handed back
        // through restore.
        if (MaidCultivationProgression.busy(maid)) {
            if (maid.getTask() instanceof MaidNativeCommandTask)
                halt(maid);
            else
                restore(maid, state);
            return;
        }
        // A stored Commander that no longer matches m_21805_ ends the command and releases any
        // cushion.
        if (command.m_128403_("Commander") && !command.m_128342_("Commander").equals(maid.m_21805_())) {
            restore(maid, state);
            MaidCushionOwnership.reclaim(maid, state);
            return;
        }
        // While busy or restrained the maid keeps her order and only stops moving. Flight is cut
        // only for the restraint case.
        if (maid.guiOpening || maid.m_5803_() || maid.m_21523_() || blocked(maid)
                || MaidCultivationAccess.hooks().busy(maid)) {
            maid.m_21573_().m_26573_();
            maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            if (blocked(maid))
                stopFlight(maid, state);
            return;
        }
        LivingEntity owner = maid.m_269323_();
        if (owner == null || !owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != level) {
            stopFlight(maid, state);
            halt(maid);
            return;
        }
        LivingEntity target = null;
        // An explicit target is kept only while it resolves to a living entity, is before
        // TargetUntil, is within 9216 squared distance and is still harmable. Otherwise it is
        // dropped, and a ReturnNative command ends right there.
        boolean explicitTarget = command.m_128403_("Target");
        if (explicitTarget) {
            Entity picked = level.m_8791_(command.m_128342_("Target"));
            if (picked instanceof LivingEntity living && gameTime < command.m_128454_("TargetUntil")
                    && maid.m_20280_(living) <= 96.0 * 96.0 && MaidSpellService.canHarm(maid, living))
                target = living;
            else {
                command.m_128473_("Target");
                if (command.m_128471_("ReturnNative")) {
                    restore(maid, state);
                    return;
                }
            }
        }
        if (target == null)
            target = MaidEngagementRules.ownerThreat(maid);
        BlockPos anchor = BlockPos.m_122022_(command.m_128454_("Anchor"));
        // After a dimension change the stored anchor belongs to another level, so the current
        // position becomes the new anchor.
        if (!command.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) {
            anchor = maid.m_20183_();
            command.m_128356_("Anchor", anchor.m_121878_());
            command.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        }
        if (target == null
                && (order == MaidCommands.Order.PATROL || order == MaidCommands.Order.FOLLOW
                        || order == MaidCommands.Order.RAMPAGE)) {
            target = maid.m_5448_();
            // Patrol searches around the anchor and follow or rampage search around the owner. An
            // existing m_5448_ target more than 32 blocks (1024 squared) from that centre is let
            // go.
            Vec3 center = order == MaidCommands.Order.PATROL ? Vec3.m_82512_(anchor) : owner.m_20182_();
            if (target != null && (!MaidSpellService.canHarm(maid, target)
                    || target.m_20182_().m_82557_(center) > 32.0 * 32.0
                    || order == MaidCommands.Order.RAMPAGE && !MaidRampageRules.candidate(maid, target)))
                target = null;
            // The area search is staggered across maids. With entity id 23 it runs only when
            // gameTime % 10 == 3. floorMod keeps negative ids in 0..9. The nearest match inside a
            // box grown by 20 around the centre wins.
            if (target == null && gameTime % 10 == Math.floorMod(maid.m_19879_(), 10))
                target = level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(20.0),
                        e -> (order == MaidCommands.Order.RAMPAGE ? MaidRampageRules.candidate(maid, e)
                                : hostile(maid, owner, e)) && MaidSpellService.canHarm(maid, e)
                                && maid.m_142582_(e))
                        .stream().min(Comparator.comparingDouble(maid::m_20280_)).orElse(null);
        }
        if (target != null) {
            MaidCushionOwnership.reclaim(maid, state);
            maid.m_8127_();
            maid.m_6274_().m_21879_(MemoryModuleType.f_26372_, target);
            maid.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // Combat hooks run on one tick in five per maid, on the same stagger as the search.
            if (state.autoCast() && gameTime % 5 == Math.floorMod(maid.m_19879_(), 5))
                MaidCultivationAccess.hooks().combat(maid, state, target);
            if (MaidCultivationAccess.hooks().busy(maid))
                return;
            // While a ranged window for this exact target is open and the target is in sight, the
            // maid holds a spacing band instead of closing in.
            if (state.autoCast() && gameTime < command.m_128454_("RangedUntil") && command.m_128403_("RangedTarget")
                    && command.m_128342_("RangedTarget").equals(target.m_20148_()) && maid.m_142582_(target)) {
                rangedPosition(maid, state, target, gameTime);
                return;
            }
            // Melee reach is (2 × maid width)² plus target width. With widths 0.6 and 0.6 this
            // gives 1.2² + 0.6 = 2.04, compared with the squared distance.
            double melee = maid.m_20205_() * 2.0F;
            melee = melee * melee + target.m_20205_();
            if (maid.m_20280_(target) <= melee && maid.m_142582_(target)) {
                halt(maid);
                // MeleeUntil keeps hits at least 20 ticks apart. The maid still stands still
                // between swings.
                if (gameTime >= command.m_128454_("MeleeUntil")) {
                    command.m_128356_("MeleeUntil", gameTime + 20L);
                    maid.m_6674_(InteractionHand.MAIN_HAND);
                    maid.m_7327_(target);
                }
            } else
                move(maid, state, target.m_20182_(), gameTime, 1.6);
            return;
        }
        // With no target, the attack memory is cleared so no stale target stays behind.
        maid.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        if (order == MaidCommands.Order.MEDITATE) {
            stopFlight(maid, state);
            MaidCushionOwnership.meditate(maid, state, gameTime);
            return;
        }
        MaidCushionOwnership.reclaim(maid, state);
        if (order == MaidCommands.Order.STAY) {
            stopFlight(maid, state);
            walk(maid, Vec3.m_82539_(anchor), gameTime, 0.7);
        } else if (order == MaidCommands.Order.FOLLOW || order == MaidCommands.Order.RAMPAGE)
            move(maid, state, owner.m_20182_(), gameTime, 2.7);
        else {
            stopFlight(maid, state);
            // A new patrol point is picked every 120 ticks at an angle in [0, 2π) and a radius in
            // [3, 10). The int casts cut toward zero, so angle 0 with radius 5.5 gives offset (5,
            // 0, 0). A point whose m_46805_ check fails is skipped, so the old point and deadline
            // stay.
            if (gameTime >= command.m_128454_("PatrolUntil")) {
                double angle = maid.m_217043_().m_188500_() * Math.PI * 2.0;
                double radius = 3.0 + maid.m_217043_().m_188500_() * 7.0;
                BlockPos point = anchor.m_7918_((int) (Math.cos(angle) * radius), 0,
                        (int) (Math.sin(angle) * radius));
                if (level.m_46805_(point)) {
                    command.m_128356_("PatrolPoint", point.m_121878_());
                    command.m_128356_("PatrolUntil", gameTime + 120L);
                }
            }
            // PatrolPoint may be unset on the first ticks, so its tag default is decoded as the
            // goal.
            walk(maid, Vec3.m_82539_(BlockPos.m_122022_(command.m_128454_("PatrolPoint"))), gameTime, 1.0);
        }
        return;
    }

    /**
     * For restricted entities only provocation counts. For others it is enough to be a Monster, to
     * be a Mob targeting the owner or the maid, or to match the owner's or maid's m_21188_ while
     * the gap between their two tick counters is under 200.
     */
    private static boolean hostile(EntityMaid maid, LivingEntity owner, LivingEntity target) {
        if (MaidEngagementRules.isRestricted(target))
            return MaidEngagementRules.provoked(maid, target);
        return MaidEngagementRules.provoked(maid, target) || target instanceof Monster
                || target instanceof Mob mob && (mob.m_5448_() == owner || mob.m_5448_() == maid)
                || owner.m_21188_() == target && owner.f_19797_ - owner.m_21213_() < 200
                || maid.m_21188_() == target && maid.f_19797_ - maid.m_21213_() < 200;
    }

    public static void halt(EntityMaid maid) {
        maid.m_21573_().m_26573_();
        maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
    }

    /**
     * Holds the target between 8 and 16 blocks away, comparing squared distances against 64 and
     * 256. When too close, the maid heads 8 blocks further away from her own spot. When too far,
     * she heads to 12 blocks from the target. Both goals get a 3-block sideways shift.
     */
    private static void rangedPosition(EntityMaid maid, MaidCultivationState state, LivingEntity target, long gameTime) {
        double distance = maid.m_20280_(target);
        double near = 8.0;
        double far = 16.0;
        if (distance >= near * near && distance <= far * far) {
            halt(maid);
            return;
        }
        Vec3 away = maid.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // When the two positions nearly coincide, a fixed x direction chosen by id parity stands
        // in so normalising never divides by zero.
        if (away.m_82556_() < 1.0e-4)
            away = new Vec3((maid.m_19879_() & 1) == 0 ? 1.0 : -1.0, 0.0, 0.0);
        away = away.m_82541_();
        // The sideways vector is the away direction turned a quarter turn in the horizontal plane.
        // Its sign follows id parity, so maids with even and odd ids circle to opposite sides.
        Vec3 side = new Vec3(-away.f_82481_, 0.0, away.f_82479_).m_82490_((maid.m_19879_() & 1) == 0 ? 3.0 : -3.0);
        Vec3 point = distance < near * near
                ? maid.m_20182_().m_82549_(away.m_82490_(near)).m_82549_(side)
                : target.m_20182_().m_82549_(away.m_82490_(far - 4.0)).m_82549_(side);
        // If the m_46805_ check fails for the chosen block, the maid stops instead of pathing
        // toward it.
        if (!((ServerLevel) maid.m_9236_()).m_46805_(BlockPos.m_274446_(point))) {
            halt(maid);
            return;
        }
        move(maid, state, point, gameTime, 1.5);
    }

    /**
     * Halts within the given radius, so 0.7 means within 0.49 squared distance. Otherwise it
     * repaths on the maid's staggered tick or when m_26571_ holds, always at speed 0.65.
     */
    static void walk(EntityMaid maid, Vec3 target, long gameTime, double distance) {
        if (maid.m_20182_().m_82557_(target) <= distance * distance) {
            halt(maid);
            return;
        }
        if (gameTime % 10 == Math.floorMod(maid.m_19879_(), 10)
                || maid.m_21573_().m_26571_())
            maid.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.65);
    }

    /**
     * While MaidFlight owns movement, ground navigation is halted so the two systems do not steer
     * at once.
     */
    private static void move(EntityMaid maid, MaidCultivationState state, Vec3 target, long gameTime, double distance) {
        if (MaidFlight.ownsMovement(maid)) {
            halt(maid);
            return;
        }
        walk(maid, target, gameTime, distance);
    }

    public static void stopFlight(EntityMaid maid, MaidCultivationState state) {
        MaidFlight.stop(maid, state, false);
    }
}
