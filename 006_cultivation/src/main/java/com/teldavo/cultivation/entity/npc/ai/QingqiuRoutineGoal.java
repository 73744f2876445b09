/*
 * Drives the daily routine of NPCs placed at a Qingqiu settlement, re-planning a target block
 * every 20 calls from role, time of day and the QingqiuSettlement tag. Merchants stand behind
 * stalls with customers and let idle NPC customers buy. The daughter walks outdoor spots by day,
 * goes home by night through an elevator and a chamber, and changes floors by lift. Guards and
 * warehouse elders keep home; others sometimes stroll near home by day. Non-resident targets
 * become home, and arrival stops the NPC, then turns portal guards or seats it.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.QingqiuSettlementNpc;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.trading.TradingStallBlock;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class QingqiuRoutineGoal extends Goal {
    private final WanderingCultivatorEntity npc;
    /**
     * Current target block; it is null after a lift ride until the next re-plan, and after the
     * goal stops.
     */
    private BlockPos destination;
    /**
     * Calls left before the next re-plan; it is reset to 20, or to 5 right after a lift ride.
     */
    private int refresh;
    /**
     * Set when the target is a lift, which narrows the arrival threshold from 1.7 to 0.3.
     */
    private boolean approachingLift;
    /** Night entry progress: 0 heads for the porch, 1 for the foyer, 2 is already inside. */
    private int entryPhase;
    /**
     * Daytime flag: once the daughter has reached the elevator, she is no longer sent back to it.
     */
    private boolean leftPorch;

    public QingqiuRoutineGoal(WanderingCultivatorEntity npc) {
        this.npc = npc; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Needs a role other than NONE, a QingqiuSettlement tag, a null m_5448_, and neither soul
     * state nor channeling; m_8045_ repeats this test.
     */
    @Override public boolean m_8036_() {
        return !npc.isSiegeHomeRoutineSuppressed()
                && npc.getQingqiuRole() != QingqiuRole.NONE
                && npc.getPersistentData().m_128441_("QingqiuSettlement")
                && npc.m_5448_() == null && !npc.isNpcSoulState() && !npc.isNpcCombatChanneling();
    }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8056_() { refresh = 0; destination = null; }
    @Override public void m_8041_() { npc.m_21573_().m_26573_(); npc.m_8127_(); destination = null; }

    @Override public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        npc.repairQingqiuTechniques();
        npc.groundQingqiuRoutine();
        // While trading freezes the NPC, navigation stops on every call and no re-planning
        // happens.
        if (npc.isTradingFreeze()) {
            npc.m_21573_().m_26573_();
            return;
        }
        CompoundTag core = npc.getPersistentData().m_128469_("QingqiuSettlement");
        BlockPos home = BlockPos.m_122022_(core.m_128454_("Home"));
        BlockPos coordinator = BlockPos.m_122022_(core.m_128454_("Core"));
        // Position within a 24000-tick day: 30000 gives 6000, which is day, and values of 12000
        // and above are night.
        long day = Math.floorMod(level.m_46468_(), 24000L);
        boolean night = day >= 12000L;
        // The planning block runs only when refresh reaches zero, once per 20 calls.
        if (--refresh <= 0) {
            refresh = 20;
            approachingLift = false;
            if (npc.getQingqiuRole() == QingqiuRole.MERCHANT) {
                // Restock during the first 20 ticks of every 100.
                if (npc.f_19797_ % 100 < 20) QingqiuSettlementNpc.restock(npc);
                destination = customerPost(level, core, home);
            } else if (npc.getQingqiuRole() == QingqiuRole.DAUGHTER) {
                // The night target is home, reached through the elevator and then the chamber
                // below the core; by day the target is an outdoor spot.
                destination = night ? home : outdoorTarget(level, core, coordinator);
                BlockPos elevator = coordinator.m_7918_(0, -13, -17);
                BlockPos chamber = coordinator.m_7918_(0, -9, -10);
                if (night) {
                    leftPorch = false;
                    // Standing at least at core y - 9.5 and within 12 blocks of the core on x and
                    // z counts as inside, which skips both entry stages.
                    if (npc.m_20186_() >= coordinator.m_123342_() - 9.5
                            && Math.abs(npc.m_20185_() - coordinator.m_123341_()) < 12.0
                            && Math.abs(npc.m_20189_() - coordinator.m_123343_()) < 12.0) {
                        entryPhase = 2; // already inside, near the core
                    }
                    // Stages advance only in order, from 0 to 1 near the elevator and from 1 to 2
                    // near the chamber, and the phase carries over between re-plans.
                    if (entryPhase == 0 && npc.m_20238_(Vec3.m_82512_(elevator)) < 5.0) entryPhase = 1;
                    if (entryPhase == 1 && npc.m_20238_(Vec3.m_82512_(chamber)) < 5.0) entryPhase = 2;
                    if (entryPhase < 2) destination = entryPhase == 0 ? elevator : chamber;
                } else {
                    // By day the entry stages reset, and a daughter below core y - 6 who has not
                    // yet reached the elevator is routed there first.
                    entryPhase = 0;
                    if (npc.m_20238_(Vec3.m_82512_(elevator)) < 5.0) leftPorch = true;
                    if (!leftPorch && npc.m_20186_() < coordinator.m_123342_() - 6) {
                        destination = elevator;
                    }
                }
            } else if (npc.getQingqiuRole() == QingqiuRole.GUARD
                    || npc.getQingqiuRole() == QingqiuRole.WAREHOUSE_ELDER) {
                destination = home;
            } else if (!night && npc.m_217043_().m_188503_(8) == 0) {
                BlockPos walk = home.m_7918_(npc.m_217043_().m_188503_(9) - 4, 0,
                        npc.m_217043_().m_188503_(9) - 4);
                destination = ChunkResidency.isResident(level, walk)
                        && level.m_8055_(walk.m_7494_()).m_60795_() ? walk : home;
            } else {
                destination = home;
            }

            // Height changes over 4 blocks go by lift: at night only after the entry stages, by
            // day only while above core y - 6.
            if (npc.getQingqiuRole() == QingqiuRole.DAUGHTER
                    && Math.abs(destination.m_123342_() - npc.m_20186_()) > 4.0
                    && (night ? entryPhase >= 2
                            : npc.m_20186_() > coordinator.m_123342_() - 6)) {
                int[] floors = { -9, 0, 11, 30 };
                int bottom = floors[0];
                // Picks the floor offset nearest the NPC's height; core y 100 with the NPC at y
                // 108 gives distances 17, 8, 3 and 22, so offset 11 and a lift at y 111.
                for (int floor : floors) {
                    if (Math.abs(coordinator.m_123342_() + floor - npc.m_20186_())
                            < Math.abs(coordinator.m_123342_() + bottom - npc.m_20186_())) {
                        bottom = floor;
                    }
                }
                BlockPos lift = new BlockPos(coordinator.m_123341_(),
                        coordinator.m_123342_() + bottom, coordinator.m_123343_());
                // Next to the lift, TransportRuntime.lift is asked to go up or down toward the
                // target; on success the target is cleared and re-planning waits 5 calls.
                if (npc.m_20182_().m_82557_(Vec3.m_82512_(lift)) < 2.0) {
                    npc.m_8127_();
                    if (TransportRuntime.lift(npc, destination.m_123342_() > npc.m_20186_() ? 1 : -1)) {
                        destination = null;
                        refresh = 5;
                        return;
                    }
                }
                // Otherwise, or when the lift refuses, the NPC walks to the lift block first.
                destination = lift;
                approachingLift = true;
            }
            // A non-resident target falls back to home, but no path is started until the next
            // re-plan.
            if (!ChunkResidency.isResident(level, destination)) {
                destination = home;
                return;
            }
            // A path is requested only outside the arrival threshold, aimed at the block's
            // horizontal centre and 0.25 above its base.
            if (npc.m_20238_(Vec3.m_82512_(destination)) > (approachingLift ? 0.3 : 1.7)) {
                npc.m_8127_();
                npc.m_21573_().m_26519_(destination.m_123341_() + 0.5,
                        destination.m_123342_() + 0.25, destination.m_123343_() + 0.5, 0.8);
            }
        }
        if (destination == null) return;
        // On arrival stop and hold position, dropping horizontal motion.
        if (npc.m_20238_(Vec3.m_82512_(destination)) <= (approachingLift ? 0.3 : 1.7)) {
            npc.m_21573_().m_26573_();
            npc.m_20256_(npc.m_20184_().m_82542_(0, 1, 0));
            if (core.m_128471_("PortalGuard363")) { // portal guards face a fixed yaw
                float yaw = core.m_128457_("PortalYaw363");
                npc.m_146922_(yaw);
                npc.f_20883_ = yaw;
                npc.m_5616_(yaw);
            } else if (destination.equals(home)
                    && npc.getQingqiuRole() != QingqiuRole.DAUGHTER) npc.sitAtQingqiuCushion(home);
        }
    }

    /** Picks a daytime outdoor spot around the settlement, away from the core. */
    private BlockPos outdoorTarget(ServerLevel level, CompoundTag core, BlockPos coordinator) {
        // Keeps the current target while it is below core y, more than 3 away by m_20238_, and
        // over 10 blocks from the core in x plus z distance, so a walk ends before a new spot is
        // drawn.
        if (destination != null && destination.m_123342_() < coordinator.m_123342_()
                && npc.m_20238_(Vec3.m_82512_(destination)) > 3.0
                && Math.abs(destination.m_123341_() - coordinator.m_123341_())
                + Math.abs(destination.m_123343_() - coordinator.m_123343_()) > 10) {
            return destination;
        }
        // Radius minus 8, held between 20 and 42: Radius 40 gives 32, Radius 100 gives 42 and
        // Radius 10 gives 20.
        int radius = Math.max(20, Math.min(core.m_128451_("Radius") - 8, 42));
        int x = npc.m_217043_().m_188503_(radius * 2 + 1) - radius;
        int z = npc.m_217043_().m_188503_(radius * 2 + 1) - radius;
        // A draw inside the 20-block square around the core is pushed out to z = -22.
        if (Math.abs(x) < 20 && Math.abs(z) < 20) z = -22;
        BlockPos at = coordinator.m_7918_(x, 0, z);
        // A non-resident or unsuitable spot falls back to the fixed offset (0, -9, -20) from the
        // core.
        if (!ChunkResidency.isResident(level, at)) {
            return coordinator.m_7918_(0, -9, -20);
        }
        // Moves the spot to the heightmap top of its column, then rejects tops above core y - 4 or
        // farther than Radius - 5 from the core, compared squared.
        at = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
        if (at.m_123342_() > coordinator.m_123342_() - 4
                || at.m_123331_(coordinator) > Math.pow(core.m_128451_("Radius") - 5, 2)) {
            return coordinator.m_7918_(0, -9, -20);
        }
        return at;
    }

    /** The merchant stands behind a stall that has customers in front of it; otherwise goes home. */
    private BlockPos customerPost(ServerLevel level, CompoundTag core, BlockPos home) {
        // Stalls holds packed positions as long tags (type 4); the first stall with customers
        // wins, and with none the merchant goes home.
        for (Tag tag : core.m_128437_("Stalls", 4)) {
            BlockPos stallPos = BlockPos.m_122022_(((LongTag) tag).m_7046_());
            if (!ChunkResidency.isResident(level, stallPos)) continue;
            var state = level.m_8055_(stallPos);
            if (!(state.m_60734_() instanceof TradingStallBlock)) continue;
            Direction facing = state.m_61143_(HorizontalDirectionalBlock.f_54117_);
            // Customers are searched in a box grown by 2 around the block two steps in front of
            // the stall, keeping only those within 2 of the stall's y.
            BlockPos front = stallPos.m_5484_(facing, 2);
            List<LivingEntity> customers = level.m_6443_(LivingEntity.class,
                    new AABB(front).m_82400_(2.0),
                    customer -> customer != npc && customer.m_6084_()
                            && (customer instanceof Player
                            || customer instanceof WanderingCultivatorEntity)
                            && Math.abs(customer.m_20186_() - stallPos.m_123342_()) < 2.0);
            if (!customers.isEmpty()) {
                // Idle non-merchant NPCs at the stall buy from it, each on its own cooldown.
                for (LivingEntity potentialBuyer : customers) {
                    // Buyers are non-merchant cultivators with a null m_5448_; a purchase needs
                    // the cooldown passed and the stall owned by this merchant, and it sets the
                    // next allowed time 600 later.
                    if (potentialBuyer instanceof WanderingCultivatorEntity buyer
                            && buyer.getQingqiuRole() != QingqiuRole.MERCHANT
                            && buyer.m_5448_() == null) {
                        long now = level.m_46467_();
                        long next = buyer.getPersistentData().m_128454_("QingqiuNextPurchase");
                        if (now >= next && level.m_7702_(stallPos) instanceof TradingStallBlockEntity stall
                                && npc.m_20148_().equals(stall.owner)) {
                            buyer.getPersistentData().m_128356_("QingqiuNextPurchase", now + 600L);
                            stall.buyNpc(buyer);
                        }
                    }
                }
                // The merchant's post is the block on the side opposite the stall's facing, behind
                // the counter.
                return stallPos.m_121945_(facing.m_122424_());
            }
        }
        return home;
    }
}
