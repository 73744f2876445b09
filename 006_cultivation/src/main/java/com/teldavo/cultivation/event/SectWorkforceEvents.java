/*
 * Passes WanderingCultivatorEntity activity in server levels to the workforce in SectSavedData.
 * Every living tick of such an NPC goes to workforce.tick, and damage to one goes to
 * workforce.hurt along with the player responsible.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectWorkforceEvents {
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent e) {
        if (e.getEntity() instanceof WanderingCultivatorEntity n && n.m_9236_() instanceof ServerLevel l)
            SectSavedData.get(l).workforce.tick(n);
    }
    /**
     * Lowest priority lets it see the damage amount after other listeners have run. Only positive
     * amounts whose m_7639_ is a ServerPlayer are reported.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void hurt(LivingDamageEvent e) {
        if (e.getAmount() > 0 && e.getEntity() instanceof WanderingCultivatorEntity n
                && n.m_9236_() instanceof ServerLevel l && e.getSource().m_7639_() instanceof ServerPlayer p)
            SectSavedData.get(l).workforce.hurt(n, p);
    }
}
