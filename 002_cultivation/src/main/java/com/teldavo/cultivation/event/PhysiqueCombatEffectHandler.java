/*
 * Adds an on-hit elemental effect to damage dealt by an attacker whose physique is fire or ice,
 * after soul-layer and sect checks allow it. The physique comes from player capability data or
 * from a wandering cultivator NPC; anything else counts as a mortal body and gets nothing.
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

/**
 * 体质攻击附加效果：经 {@link SoulStateHandler#canOrdinaryAffect} + {@link SectCombatHandler#canApplyOffensiveEffect}
 * 双重检查。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PhysiqueCombatEffectHandler {

    private PhysiqueCombatEffectHandler() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity target = event.getEntity();

        Entity attacker = event.getSource().m_7639_();
        // Damage without an attacking entity, or self-inflicted damage, carries no physique
        // effect.
        if (attacker == null || attacker == target) {
            return;
        }

        // 体质攻击属于"灵魂附加效果"，不能绕开灵魂分层命中策略。
        if (!SoulStateHandler.canOrdinaryAffect(attacker, target)) {
            return;
        }
        // The sect check needs a living attacker; a non-living attacker skips it and relies on the
        // soul check alone.
        if (attacker instanceof LivingEntity livingAttacker
                && !SectCombatHandler.canApplyOffensiveEffect(livingAttacker, target)) {
            return;
        }

        Physique physique = attackerPhysique(attacker);
        if (physique == Physique.HEAVENLY_FIRE_BODY) {
            // Burn length is at least 5, or the current fire ticks divided by 20 if larger; for
            // example, 200 remaining ticks give 10.
            target.m_20254_(Math.max(5, target.m_20094_() / 20));
        } else if (physique == Physique.MYSTIC_ICE_BODY) {
            // A target immune to vanilla freezing gets neither the frozen ticks nor the slowdown
            // effect.
            if (DharmaBodyControlImmunityHandler.isImmune(target,
                    DharmaBodyControlImmunityHandler.ControlKind.VANILLA_FREEZE)) {
                return;
            }
            // Raises the target's frozen-tick counter to at least 160 but never lowers it.
            target.m_146917_(Math.max(target.m_146888_(), 160));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
        }
    }

    private static Physique attackerPhysique(Entity attacker) {
        if (attacker instanceof Player player) {
            return PhysiqueBonusHelper.physiqueOf(player);
        }
        if (attacker instanceof WanderingCultivatorEntity npc) {
            // An NPC in its soul state counts as a mortal body, whatever physique it holds.
            if (npc.isNpcSoulState()) {
                return Physique.MORTAL_BODY;
            }
            return npc.getPhysique();
        }
        return Physique.MORTAL_BODY;
    }
}
