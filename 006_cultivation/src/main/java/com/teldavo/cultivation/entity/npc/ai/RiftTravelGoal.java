/*
 * Holds the NPC still while RiftTactics says it owns a pending rift trip, claiming move, look and
 * jump so goals needing those flags stay paused, and halting navigation when it starts and on
 * every tick until ownership ends.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/** Keeps the NPC's navigation stopped while its rift travel is pending. */
public final class RiftTravelGoal extends Goal {
    private final WanderingCultivatorEntity npc;

    public RiftTravelGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return RiftTactics.ownsTravel(npc);
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        npc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        npc.m_21573_().m_26573_();
    }
}
