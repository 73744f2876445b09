/*
 * Moves the NPC away from its current target while the NPC reports that a retreat is needed. It
 * steers by ground pathfinding or, when m_20068_ or sword flight is active, by setting velocity
 * toward planned air waypoints. Each tick it counts retreat time and asks the NPC whether to start
 * self-destruct charging; once charging, the goal stays active but leaves movement alone. Ground
 * moves aim only at resident chunk columns, and repeated failures make it stand aside for a fixed
 * window. The standingAside flag carries across stop and start, so the retreat time and the NPC's
 * retreat state survive the pause.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 紧急撤退：背离目标后撤（地面寻路或空中航点），必要时转入自毁蓄力；
 * 地面无可用落点多次后原地让步一段时间。
 */
public class CultivatorEmergencyRetreatGoal extends Goal {
    /**
     * Ground probes start here and halve while at least 3: 18, 9, 4.5, then 2.25 ends the loop, so
     * at most three probes. The air destination always uses the full 18.
     */
    private static final double RETREAT_DISTANCE = 18.0;
    /**
     * The random turn applied to the away direction lies in [-0.375, 0.375).
     */
    private static final double RETREAT_RANDOM_SPREAD = 0.75;
    private static final double GROUND_RETREAT_SPEED = 1.25;
    private static final double AIR_RETREAT_SPEED = 0.46;

    private final WanderingCultivatorEntity npc;
    /**
     * Passed to shouldEmergencySelfDestructAgainst, so it must grow only on ticks that actually
     * retreat.
     */
    private int retreatTicks = 0;
    private int repathDelay = 0;
    private int groundRefusals = 0;
    /**
     * Long.MIN_VALUE means no stand-aside window is open.
     */
    private long standAsideUntilGameTime = Long.MIN_VALUE;
    private boolean standingAside;

    private static final int GROUND_REFUSALS_BEFORE_STAND_ASIDE = 4;
    private static final int STAND_ASIDE_TICKS = 60;
    @Nullable
    private Vec3 airborneWaypoint;

    public CultivatorEmergencyRetreatGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // A true result from tryEscape also blocks starting, so an escape is attempted on every
        // start check.
        if (RiftTactics.ownsTravel(npc)
                || RiftTactics.tryEscape(npc, npc.m_5448_())) {
            return false;
        }
        if (npc.isEmergencySelfDestructCharging()) {
            return true;
        }
        boolean should = npc.shouldEmergencyRetreatFrom(npc.m_5448_());
        // The NPC's retreat state was left open when the stand-aside began, so it is closed here
        // once retreat is no longer wanted.
        if (standingAside && !should) {
            standingAside = false;
            standAsideUntilGameTime = Long.MIN_VALUE;
            npc.endEmergencyRetreat();
            return false;
        }
        // Inside the stand-aside window the goal refuses to start, even if retreat is still
        // wanted.
        if (npc.m_9236_().m_46467_() < standAsideUntilGameTime) {
            return false;
        }
        return should;
    }

    @Override
    public boolean m_8045_() {
        // Unlike the start check, this does not call tryEscape, and reaching the stand-aside
        // window ends the goal.
        if (RiftTactics.ownsTravel(npc)) return false;
        if (npc.isEmergencySelfDestructCharging()) return true;
        if (npc.m_9236_().m_46467_() < standAsideUntilGameTime) return false;
        return npc.shouldEmergencyRetreatFrom(npc.m_5448_());
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // 从让步状态恢复时保留已累计的撤退时长。
        if (!standingAside) {
            // A fresh retreat counts from zero, so the self-destruct decision sees only this
            // retreat's duration.
            retreatTicks = 0;
        }
        standingAside = false;
        repathDelay = 0;
        airborneWaypoint = null;
        npc.beginEmergencyRetreat();
    }

    @Override
    public void m_8041_() {
        // While charging, navigation and the NPC's retreat state are left untouched.
        if (!npc.isEmergencySelfDestructCharging()) {
            // 自毁蓄力期间保留状态；让步期间不结束紧急撤退状态。
            if (!standingAside) npc.endEmergencyRetreat();
            npc.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_8037_() {
        LivingEntity target = npc.m_5448_();
        if (RiftTactics.ownsTravel(npc)
                || RiftTactics.tryEscape(npc, target)) return;
        if (npc.isEmergencySelfDestructCharging()) return;

        if (target == null || !target.m_6084_()) {
            return;
        }

        // Counted only when the target is alive and self-destruct is not charging.
        retreatTicks++;
        npc.beginEmergencyRetreat();
        npc.m_21563_().m_24960_(target, 30.0F, 30.0F);

        if (npc.shouldEmergencySelfDestructAgainst(target, retreatTicks)) {
            npc.beginEmergencySelfDestruct(target);
            return;
        }

        // Ground navigation is stopped each tick because velocity is set directly. A replan
        // happens after 8 to 15 ticks, or sooner within 0.8 blocks of the waypoint (0.64 squared).
        if (npc.m_20068_() || npc.isNpcSwordFlightActive()) {
            npc.m_21573_().m_26573_();
            if (repathDelay > 0) repathDelay--;
            if (repathDelay <= 0 || (airborneWaypoint != null
                    && npc.m_20182_().m_82557_(airborneWaypoint) < 0.64D)) {
                repathDelay = 8 + npc.m_217043_().m_188503_(8);
                selectAirborneRetreatWaypoint(target);
            }
            followAirborneWaypoint();
            return;
        }

        // Ground paths are reissued only every 8 to 15 ticks. Between reissues the existing path
        // keeps running.
        if (repathDelay > 0) {
            repathDelay--;
            return;
        }

        repathDelay = 8 + npc.m_217043_().m_188503_(8);
        moveAwayFrom(target);
    }

    /**
     * 选择背离目标的随机地面方向，并逐步缩短撤退距离，
     * 只向已常驻区块中的落点寻路。
     */
    private void moveAwayFrom(LivingEntity target) {
        Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
        // With the NPC on top of the target, a random horizontal offset stands in for the away
        // vector.
        if (away.m_82556_() < 1.0E-4) {
            away = new Vec3(npc.m_217043_().m_188500_() - 0.5, 0.0,
                    npc.m_217043_().m_188500_() - 0.5);
        }

        Vec3 horizontal = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        // A near-zero random offset can still occur; that tick simply issues no move.
        if (horizontal.m_82556_() < 1.0E-4) return;

        double spread = (npc.m_217043_().m_188500_() - 0.5) * RETREAT_RANDOM_SPREAD;
        Vec3 dir = horizontal.m_82541_().m_82524_((float) spread);

        if (npc.m_9236_() instanceof ServerLevel serverLevel) {
            for (double distance = RETREAT_DISTANCE; distance >= 3.0D; distance /= 2.0D) {
                Vec3 dest = npc.m_20182_().m_82549_(dir.m_82490_(distance));
                BlockPos destBlock = BlockPos.m_274561_(
                        dest.f_82479_, npc.m_20186_(), dest.f_82481_);
                // 只使用已常驻的区块；全部不可用时累计拒绝次数，
                // 达到上限后原地让步一段时间。
                LevelChunk column =
                        ChunkResidency.residentChunk(serverLevel, destBlock);
                if (column == null) {
                    continue;
                }
                // The heightmap takes chunk-local coordinates, hence & 15. The path aims at the
                // top motion-blocking, non-leaf block of that column.
                int groundY = column.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        destBlock.m_123341_() & 15, destBlock.m_123343_() & 15);
                groundRefusals = 0;
                npc.m_21573_().m_26519_(dest.f_82479_, groundY, dest.f_82481_, GROUND_RETREAT_SPEED);
                return;
            }

            // One refusal counts per failed repath. On the fourth, the goal stops the NPC and
            // opens a 60-tick window, which ends the continue check.
            if (++groundRefusals >= GROUND_REFUSALS_BEFORE_STAND_ASIDE) {
                groundRefusals = 0;
                standingAside = true;
                standAsideUntilGameTime = npc.m_9236_().m_46467_() + STAND_ASIDE_TICKS;
                npc.m_21573_().m_26573_();
            }
        }
    }

    /**
     * 为空中撤离规划背离目标的航点。
     */
    private void selectAirborneRetreatWaypoint(LivingEntity target) {
        Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
        if (away.m_82556_() < 1.0E-4) {
            away = new Vec3(npc.m_217043_().m_188500_() - 0.5, 0.0,
                    npc.m_217043_().m_188500_() - 0.5);
        }
        Vec3 horizontal = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        if (horizontal.m_82556_() < 1.0E-4) {
            airborneWaypoint = null;
            return;
        }
        double spread = (npc.m_217043_().m_188500_() - 0.5) * RETREAT_RANDOM_SPREAD;
        Vec3 direction = horizontal.m_82541_().m_82524_((float) spread);
        // There is no halving here; a failed plan leaves no waypoint.
        Vec3 destination = npc.m_20182_().m_82549_(direction.m_82490_(RETREAT_DISTANCE));
        NpcFlightRoutePlanner.Route route =
                NpcFlightRoutePlanner.plan(npc, destination);
        airborneWaypoint = route == null ? null : route.firstWaypoint();
        // The caller has just set 8 to 15 ticks; a failed plan cuts that to 3, so replanning comes
        // sooner.
        if (route == null) repathDelay = Math.min(repathDelay, 3);
    }

    private void followAirborneWaypoint() {
        // With no waypoint, the NPC hovers in place with zero velocity.
        if (airborneWaypoint == null) {
            npc.m_20256_(Vec3.f_82478_);
            return;
        }
        Vec3 delta = airborneWaypoint.m_82546_(npc.m_20182_());
        if (delta.m_82556_() < 1.0E-6D) {
            npc.m_20256_(Vec3.f_82478_);
            airborneWaypoint = null;
            repathDelay = 0;
            return;
        }
        Vec3 movement = delta.m_82541_().m_82490_(AIR_RETREAT_SPEED);
        // On a blocked step the waypoint is dropped and repathDelay is zeroed, so the next tick
        // replans at once.
        if (!NpcFlightRoutePlanner.isImmediateStepClear(npc, movement)) {
            npc.m_20256_(Vec3.f_82478_);
            airborneWaypoint = null;
            repathDelay = 0;
            return;
        }
        npc.m_20256_(movement);
        npc.f_19812_ = true;
        npc.f_19789_ = 0.0F;
    }
}
