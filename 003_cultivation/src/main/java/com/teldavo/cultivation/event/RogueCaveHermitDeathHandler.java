/*
 * Marks a rogue hermit's cave as having a dead owner when the hermit NPC dies in a server level.
 * It runs at the lowest priority and also sees canceled deaths, and a canceled death counts only
 * while the NPC is in soul state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RogueCaveHermitDeathHandler {
    private RogueCaveHermitDeathHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || !npc.isRogueHermit()
                || !(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (event.isCanceled() && !npc.isNpcSoulState()) {
            return;
        }
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        RogueCaveSavedData.CaveRecord record = data.peek(npc.hermitCaveKey());
        // Stops if the cave has no record, or if its owner is set to an id other than this NPC's;
        // an ownerless record is still marked.
        if (record == null || !(record.ownerId == null || record.ownerId.equals(npc.m_20148_()))) {
            return;
        }
        data.markOwnerDead(npc.hermitCaveKey(), level.m_46467_());
    }
}
