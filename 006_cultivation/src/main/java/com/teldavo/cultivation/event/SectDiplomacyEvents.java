/*
 * Applies sect diplomacy to combat between living entities. At highest priority, attacks and hurts
 * that the diplomacy rules mark as blocked are cancelled. At lowest priority, damage that still
 * lands with a positive amount is recorded as a diplomatic incident. Sparring pairs are exempt
 * from all three handlers, so a spar is neither blocked nor logged.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectDiplomacyEvents {
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incident(LivingDamageEvent e) {
        // This exemption uses SparRuntime.pair, not the fightingPair check the blocking handlers
        // use, so the incident exemption can cover a different set of pairs than the blocking
        // exemption.
        if (SparRuntime.pair(e.getEntity(), e.getSource().m_7639_())) return;
        if (e.getAmount() > 0 && e.getEntity().m_9236_() instanceof ServerLevel l)
            SectSavedData.get(l).diplomacy.incident(e.getSource().m_7639_(), e.getEntity());
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent e) {
        // 切磋中的双方不受宗门外交规则拦截。
        if (SparRuntime.fightingPair(e.getEntity(), e.getSource().m_7639_())) return;
        if (e.getEntity().m_9236_() instanceof ServerLevel l && SectSavedData.get(l).diplomacy.blocked(e.getSource().m_7639_(), e.getEntity()))
            e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingHurtEvent e) {
        if (SparRuntime.fightingPair(e.getEntity(), e.getSource().m_7639_())) return;
        if (e.getEntity().m_9236_() instanceof ServerLevel l && SectSavedData.get(l).diplomacy.blocked(e.getSource().m_7639_(), e.getEntity()))
            e.setCanceled(true);
    }
}
