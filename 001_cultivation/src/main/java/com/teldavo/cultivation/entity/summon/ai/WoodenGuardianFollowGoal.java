/*
 * Moves the guardian back toward its owner once it is farther than START_DISTANCE away, but only
 * while there is no actionable retaliation threat and no inbound projectile, so the retaliate and
 * intercept goals take precedence. m_8036_ looks up the owner and caches it for m_8045_, m_8037_
 * and m_8041_. m_8041_ clears that cache, stops navigation and returns FOLLOW mode to IDLE.
 */
package com.teldavo.cultivation.entity.summon.ai;

import com.teldavo.cultivation.entity.WoodenGuardianEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public final class WoodenGuardianFollowGoal extends Goal {
    private static final double START_DISTANCE = 3.0;
    private static final double STOP_DISTANCE = 2.55;
    private static final int REPATH_INTERVAL_TICKS = 10;

    private final WoodenGuardianEntity guardian;
    private LivingEntity owner;
    private int repathTicks;

    public WoodenGuardianFollowGoal(WoodenGuardianEntity guardian) {
        this.guardian = guardian;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Waits until activeAge reaches 8; the other two guardian goals use the same start delay.
        if (!guardian.isActivePhase() || guardian.activeAge() < 8) {
            return false;
        }
        if (!(guardian.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        owner = guardian.owner(server);
        // Squared values are compared, so following starts only when m_20280_ exceeds 9.0 (3.0
        // squared).
        return owner != null
                && guardian.actionableRetaliationThreat(server) == null
                && !WoodenGuardianInterceptGoal.hasInboundThreat(server, guardian, owner)
                && guardian.m_20280_(owner) > START_DISTANCE * START_DISTANCE;
    }

    @Override
    public boolean m_8045_() {
        if (owner == null || !owner.m_6084_() || !guardian.isActivePhase()) {
            return false;
        }
        if (!(guardian.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        if (guardian.actionableRetaliationThreat(server) != null
                || WoodenGuardianInterceptGoal.hasInboundThreat(server, guardian, owner)) {
            return false;
        }

        // Stops a bit closer than it starts, so following does not flicker at the edge.
        return guardian.m_20280_(owner) > STOP_DISTANCE * STOP_DISTANCE;
    }

    @Override
    public void m_8056_() {
        repathTicks = 0;
        guardian.setGuardMode(WoodenGuardianEntity.GuardMode.FOLLOW);
    }

    @Override
    public void m_8037_() {
        if (owner == null || !(guardian.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        guardian.m_21563_().m_24960_(owner, 20.0F, 20.0F);
        // The pre-decrement from the 0 set in m_8056_ gives -1, so the first tick repaths at once;
        // after that it repaths every 10 ticks, or sooner when m_21573_().m_26571_() is true,
        // aiming at the owner's current m_20182_ position at speed modifier 1.0.
        if (--repathTicks <= 0 || guardian.m_21573_().m_26571_()) {
            repathTicks = REPATH_INTERVAL_TICKS;
            guardian.moveToGuardPoint(server, owner.m_20182_(), 1.0);
        }
    }

    @Override
    public void m_8041_() {
        owner = null;
        repathTicks = 0;
        guardian.m_21573_().m_26573_();
        // Mode is reset only if it is still FOLLOW, so a mode that another goal has already set is
        // left alone.
        if (guardian.guardMode() == WoodenGuardianEntity.GuardMode.FOLLOW) {
            guardian.setGuardMode(WoodenGuardianEntity.GuardMode.IDLE);
        }
    }
}
