/*
 * Adds a hit effect that depends on the attacker's physique whenever a living entity takes
 * positive damage from another entity allowed to affect it. A fire physique sets the target on
 * fire, an ice physique freezes and slows it, and any other physique adds nothing.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 火系与冰系体质的攻击命中效果。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PhysiqueCombatEffectHandler {
    private PhysiqueCombatEffectHandler() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getAmount() <= 0F) {
            return;
        }
        LivingEntity target = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        // Non-living attackers skip the sect check but still need soul-state permission.
        if (attacker == null || attacker == target || !SoulStateHandler.canOrdinaryAffect(attacker, target)
                || (attacker instanceof LivingEntity livingAttacker
                && !SectCombatHandler.canApplyOffensiveEffect(livingAttacker, target))) {
            return;
        }

        Physique physique = attackerPhysique(attacker);
        if (physique == Physique.HEAVENLY_FIRE_BODY) {
            // Passes at least 5, or m_20094_ divided by 20 if larger; for example 200 gives 10, 60
            // gives 5.
            target.m_20254_(Math.max(5, target.m_20094_() / 20));
        } else if (physique == Physique.MYSTIC_ICE_BODY) {
            // Takes the maximum, so an ice hit raises the freeze value to at least 160 but never
            // lowers a higher one.
            target.m_146917_(Math.max(target.m_146888_(), 160));
            // Slowdown for 100 ticks at amplifier 1, refreshed on every ice hit.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
        }
    }

    private static Physique attackerPhysique(Entity attacker) {
        if (attacker instanceof Player player) {
            return PhysiqueBonusHelper.physiqueOf(player);
        }
        if (attacker instanceof WanderingCultivatorEntity npc) {
            // Soul-state NPCs count as mortal, so they add no fire or ice effect; any other
            // attacker type is mortal too.
            return npc.isNpcSoulState() ? Physique.MORTAL_BODY : npc.getPhysique();
        }
        return Physique.MORTAL_BODY;
    }
}
