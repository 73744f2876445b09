/*
 * AI goal for a wandering cultivator NPC that holds the movement and look flags while the sect
 * data says tower duty owns the NPC's movement. This keeps goals that need those flags from
 * running alongside it; it overrides only the conditions for starting and continuing.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

public final class TowerDutyGoal274 extends Goal
{
    private final WanderingCultivatorEntity npc;

    public TowerDutyGoal274(final WanderingCultivatorEntity npc)
    {
        this.npc = npc;
        // Claiming both flags means the goal selector will not run any other goal that uses MOVE
        // or LOOK at the same time as this one.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * The goal may start only on a server level, for a living NPC with no current target, and only
     * if SectSavedData grants tower duty control of its movement.
     */
    @Override
    public boolean m_8036_()
    {
        return npc.m_9236_() instanceof ServerLevel level
            && npc.m_6084_()
            && npc.m_5448_() == null
            && SectSavedData.get(level).towerDutyOwnsMovement(npc);
    }

    @Override
    public boolean m_8045_()
    {
        return m_8036_();
    }
}
