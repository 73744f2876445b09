/*
 * Gives DemonSiegeArmy control of a siege unit's moving, looking and jumping for as long as
 * ownsMovement allows, checked again every tick; stopping the goal cancels the unit's breach
 * through DemonSiegeBreach.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

// Hands the movement of siege units over to DemonSiegeArmy.
public final class DemonSiegeGoal extends Goal {
    private final WanderingCultivatorEntity npc;

    public DemonSiegeGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() { return DemonSiegeArmy.ownsMovement(npc); }
    @Override
    public boolean m_8045_() { return m_8036_(); }
    @Override
    public boolean m_183429_() { return true; }
    @Override
    public void m_8041_() { DemonSiegeBreach.cancel(npc); }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        var data = DemonSiegeData.get(level.m_7654_());
        var unit = data.units.get(npc.m_20148_());
        // NPCs without a unit row do nothing; a unit whose campaign is gone is still ticked, with
        // a null campaign and a null site.
        if (unit == null) return;
        var campaign = data.campaigns.get(unit.leaderId);
        DemonSiegeArmy.tick(npc, campaign, unit,
                campaign == null ? null : DemonSiegeTarget.load(campaign.target));
    }
}
