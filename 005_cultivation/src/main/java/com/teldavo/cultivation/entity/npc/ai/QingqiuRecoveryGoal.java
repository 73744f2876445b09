/*
 * Lets settlement NPCs in the resident, elder or merchant role find the nearest corpse that
 * QingqiuWarehouse assigns to their settlement. The NPC walks there, collects the corpse into
 * cargo, then walks the cargo to the delivery post until deliver succeeds. m_8036_ scans at most
 * once every 40 units of f_19797_; it sets carrying from whether cargo is non-empty and picks the
 * corpse. m_8037_ then runs either the pickup leg or the delivery leg, and switches carrying as
 * collect or deliver succeed. m_8045_ stops the goal 1200 units after m_8056_, and m_8041_ clears
 * state and delays the next scan.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuWarehouse;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Qingqiu settlement NPCs collect corpses belonging to their settlement
 * ({@link QingqiuWarehouse}) and deliver carried cargo to the delivery post.
 */
public final class QingqiuRecoveryGoal extends Goal {
    private final WanderingCultivatorEntity npc;
    /**
     * The corpse is null while carrying and after a failed scan.
     */
    private CorpseEntity corpse;
    private boolean carrying;
    /**
     * m_8036_ returns false until f_19797_ reaches this value.
     */
    private int nextScan;
    /**
     * A countdown; move only issues a new path when this countdown falls to zero or below.
     */
    private int repath;
    private int started;

    public QingqiuRecoveryGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean available() {
        QingqiuRole role = npc.getQingqiuRole();
        return npc.m_6084_() && npc.m_5448_() == null && !npc.isNpcSoulState()
                && !npc.isSiegeHomeRoutineSuppressed()
                && !npc.isNpcCombatChanneling() && !npc.isTradingFreeze()
                && (role == QingqiuRole.RESIDENT || role == QingqiuRole.ELDER
                || role == QingqiuRole.MERCHANT);
    }

    @Override
    public boolean m_8036_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !available()
                || npc.f_19797_ < nextScan) return false;
        // The delay is set before any checks, so failed scans also wait 40.
        nextScan = npc.f_19797_ + 40;
        carrying = !QingqiuWarehouse.cargo(npc).m_128456_();
        if (carrying) return QingqiuWarehouse.deliveryPost(npc) != null;
        // The radius is clamped, so a stored Radius of 30 becomes 64 and a Radius of 500 becomes
        // 160.
        int radius = Math.max(64, Math.min(160,
                npc.getPersistentData().m_128469_("QingqiuSettlement").m_128451_("Radius")));
        // The search box is widened by the radius horizontally and by 64 vertically, and the
        // nearest matching corpse by m_20280_ is chosen.
        corpse = level.m_6443_(CorpseEntity.class,
                        npc.m_20191_().m_82377_(radius, 64.0, radius),
                        c -> QingqiuWarehouse.belongs(c, npc)).stream()
                .min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);
        return corpse != null && QingqiuWarehouse.deliveryPost(npc) != null;
    }

    @Override
    public boolean m_8045_() {
        return available() && npc.f_19797_ - started < 1200
                && (carrying || corpse != null && QingqiuWarehouse.belongs(corpse, npc));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        npc.m_8127_();
        npc.groundQingqiuRoutine();
        // Starting at 0 means the first call to move paths immediately, because --repath gives -1.
        repath = 0;
        started = npc.f_19797_;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        corpse = null;
        carrying = false;
        // After stopping, the NPC waits 100 instead of 40 before the next scan.
        nextScan = npc.f_19797_ + 100;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (carrying) {
            // If the cargo was emptied elsewhere, the goal drops back to the pickup leg.
            if (npc.f_19797_ % 40 == 0 && QingqiuWarehouse.cargo(npc).m_128456_()) {
                carrying = false;
                return;
            }
            BlockPos post = QingqiuWarehouse.deliveryPost(npc);
            // With no post, or a post whose chunk is not resident, the goal stops.
            if (post == null || !ChunkResidency.isResident(level, post)) {
                m_8041_();
                return;
            }
            move(Vec3.m_82539_(post));
            // Delivery is attempted every 20 while walking, not only on arrival.
            if (npc.f_19797_ % 20 == 0 && QingqiuWarehouse.deliver(npc)) {
                carrying = false;
                corpse = null;
                npc.m_21573_().m_26573_();
            }
            return;
        }
        if (corpse != null) {
            move(corpse.m_20182_());
            // A squared distance of 16 means collection happens within 4 blocks.
            if (npc.m_20280_(corpse) <= 16.0 && npc.f_19797_ % 20 == 0
                    && QingqiuWarehouse.collect(npc, corpse)) {
                carrying = true;
                corpse = null;
                // Resetting repath makes move path toward the post on the next tick.
                repath = 0;
            }
        }
    }

    private void move(Vec3 destination) {
        // After repath is set to 20, the next 19 calls return early and the 20th call paths again.
        if (--repath > 0) return;
        repath = 20;
        npc.m_8127_();
        CompoundTag tag = npc.getPersistentData().m_128469_("QingqiuSettlement");
        // In an ancestral settlement, large height changes near the palace go through the lift at the core.
        if (tag.m_128471_("Ancestral") && Math.abs(destination.f_82480_ - npc.m_20186_()) > 5.0) {
            BlockPos core = BlockPos.m_122022_(tag.m_128454_("Core"));
            // These floor offsets are relative to the core's Y. The loop picks the offset closest
            // to the NPC's height, and on a tie it keeps the earlier one.
            int[] floors = {-9, 0, 11, 30};
            int floor = floors[0];
            for (int candidate : floors) {
                if (Math.abs(core.m_123342_() + candidate - npc.m_20186_())
                        < Math.abs(core.m_123342_() + floor - npc.m_20186_())) floor = candidate;
            }
            // The palace is the square within 17 blocks of the core on both X and Z.
            boolean inPalace = Math.abs(npc.m_20185_() - core.m_123341_()) < 17.0
                    && Math.abs(npc.m_20189_() - core.m_123343_()) < 17.0;
            boolean targetInPalace = Math.abs(destination.f_82479_ - core.m_123341_()) < 17.0
                    && Math.abs(destination.f_82481_ - core.m_123343_()) < 17.0;
            if (inPalace || targetInPalace) {
                BlockPos lift = core.m_7918_(0, floor, 0);
                // Within a squared distance of 2 of the lift centre, the NPC rides up or down
                // toward the destination's height; if the ride succeeds, no path is issued.
                if (npc.m_20182_().m_82557_(Vec3.m_82512_(lift)) < 2.0
                        && TransportRuntime.lift(npc, destination.f_82480_ > npc.m_20186_() ? 1 : -1)) return;
                // At the lowest floor, when heading down, the NPC paths straight to the
                // destination instead of to the lift.
                if (floor != -9 || destination.f_82480_ > npc.m_20186_()) {
                    destination = Vec3.m_82512_(lift);
                }
            }
        }
        npc.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.8);
    }
}
