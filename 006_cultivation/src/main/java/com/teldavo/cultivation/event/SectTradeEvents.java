/*
 * Cancels a WanderingCultivatorEntity's entry into a server level when any one of five admit
 * checks refuses it: trade travel, tower trial, duel, expedition or tower climb. The checks
 * short-circuit, so once one refuses, the later admit calls are not made.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTradeTravel;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectTradeEvents {
    private SectTradeEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent e) {
        // At highest priority this runs alongside SectNpcLifecycleHandler's join check, so either
        // handler alone can cancel the join.
        if (e.getLevel() instanceof ServerLevel l
                && e.getEntity() instanceof WanderingCultivatorEntity npc
                && (!SectTradeTravel.admit(SectSavedData.get(l).trade, npc)
                        || !SectSavedData.get(l).towerTrial.admit(npc)
                        || !SectSavedData.get(l).duel.admit(npc)
                        || !SectSavedData.get(l).expedition.admit(npc)
                        || !SectSavedData.get(l).towerClimb.admit(npc))) e.setCanceled(true);
    }
}
