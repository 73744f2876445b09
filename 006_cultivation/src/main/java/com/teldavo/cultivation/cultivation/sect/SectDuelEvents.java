/*
 * Hooks Forge living attack, damage and death events so that, in tower levels alone, the SectDuel
 * held in SectSavedData for that level decides what goes through. Attacks are vetted first, at
 * highest priority, against the actor behind the damage source. Damage is vetted last, at lowest
 * priority, with its amount. Deaths are intercepted at highest priority for duel champions.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.tower.TowerRuntime;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.SoulStateHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 塔内门派决斗的攻击、伤害与死亡拦截。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectDuelEvents {
    private SectDuelEvents() {
    }

    private static SectDuel duel(ServerLevel level) {
        return SectSavedData.get(level).duel;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level) || !TowerRuntime.isTower(level)) {
            return;
        }
        // The actor resolved from the damage source is passed through
        // SummonOwnerRules.rulingActor, so a summon's hit is judged as that of whatever actor that
        // returns.
        Entity actor = SummonOwnerRules.rulingActor(SoulStateHandler.resolveDamageActor(event.getSource()), level);
        if (duel(level).blocks(event.getEntity(), actor)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        // Already-canceled damage is skipped; at LOWEST priority the amount seen is the one left
        // by higher-priority listeners.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level) || !TowerRuntime.isTower(level)
                || event.isCanceled()) {
            return;
        }
        if (duel(level).yields(event.getEntity(), event.getAmount())) {
            // The amount is zeroed as well as canceled.
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level) || !TowerRuntime.isTower(level)) {
            return;
        }
        SectDuel sectDuel = duel(level);
        // Death is vetoed only for a champion, and yields is asked with Float.MAX_VALUE, the
        // largest possible amount.
        if (sectDuel.champion(event.getEntity()) && sectDuel.yields(event.getEntity(), Float.MAX_VALUE)) {
            event.setCanceled(true);
        }
    }
}
