/*
 * Holds the guardian on the line from its owner toward whatever actionableRetaliationThreat
 * reports, and calls tryWhip on that threat only while standing at that station. m_8036_ refreshes
 * both the owner and the threat, and m_8045_ reruns it, so the goal ends as soon as either one is
 * gone. m_8041_ clears both, stops navigation and returns RETALIATE mode to IDLE. Unlike the other
 * two guardian goals, it also claims the TARGET flag.
 */
package com.teldavo.cultivation.entity.summon.ai;

import com.teldavo.cultivation.entity.WoodenGuardianEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class WoodenGuardianRetaliateGoal extends Goal {
    private static final int REPATH_INTERVAL_TICKS = 5;
    private final WoodenGuardianEntity guardian;
    private LivingEntity owner;
    private LivingEntity threat;
    private int repathTicks;

    public WoodenGuardianRetaliateGoal(WoodenGuardianEntity guardian) {
        this.guardian = guardian;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (!guardian.isActivePhase() || guardian.activeAge() < 8) {
            return false;
        }
        if (!(guardian.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        owner = guardian.owner(server);
        // While this is non-null, the follow and intercept goals both refuse to run, which gives
        // retaliation priority over them.
        threat = guardian.actionableRetaliationThreat(server);
        return owner != null && threat != null;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        repathTicks = 0;
        guardian.setGuardMode(WoodenGuardianEntity.GuardMode.RETALIATE);
    }

    @Override
    public void m_8037_() {
        if (owner == null || threat == null || !(guardian.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        guardian.m_21563_().m_24960_(threat, 30.0F, 30.0F);

        // Station on the line from the owner towards the threat.
        Vec3 lane = threat.m_20182_().m_82546_(owner.m_20182_());
        // Offset along the lane is 0.45 of lane.m_82553_(), clamped to the range 1.15 to 2.35: a
        // value of 4 gives 1.8, 2 gives 0.9 raised to 1.15, and 10 gives 4.5 capped at 2.35. A
        // near-zero lane keeps the station on the owner.
        Vec3 station = lane.m_165925_() < 1.0E-6
                ? owner.m_20182_()
                : owner.m_20182_().m_82549_(lane.m_82541_().m_82490_(Math.min(
                        2.35,
                        Math.max(1.15, lane.m_82553_() * 0.45))));
        station = new Vec3(station.f_82479_, owner.m_20186_(), station.f_82481_);
        // 0.4225 is 0.65 squared; inside it the guardian stops moving and may whip.
        boolean stationed =
                guardian.m_20238_(station) <= 0.42250000000000004;
        if (!stationed) {
            if (--repathTicks <= 0 || guardian.m_21573_().m_26571_()) {
                repathTicks = REPATH_INTERVAL_TICKS;
                // Until stationed, it repaths every 5 ticks, or sooner when m_26571_ is true, at
                // speed 0.92.
                guardian.moveToGuardPoint(server, station, 0.92);
            }
        } else {
            guardian.m_21573_().m_26573_();
            repathTicks = 0;
        }

        if (stationed) {
            // Whipping only from the station keeps the guardian between owner and threat instead
            // of chasing the threat.
            guardian.tryWhip(server, threat);
        }
    }

    @Override
    public void m_8041_() {
        owner = null;
        threat = null;
        repathTicks = 0;
        guardian.m_21573_().m_26573_();
        if (guardian.guardMode() == WoodenGuardianEntity.GuardMode.RETALIATE) {
            guardian.setGuardMode(WoodenGuardianEntity.GuardMode.IDLE);
        }
    }
}
