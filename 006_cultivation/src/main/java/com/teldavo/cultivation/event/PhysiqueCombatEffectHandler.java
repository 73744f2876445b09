/*
 * Adds a physique-based rider to each positive, uncancelled hit from another entity that passes
 * the soul-state and, for living attackers, sect-combat checks. A heavenly-fire attacker sets the
 * target on fire. A mystic-ice attacker freezes and slows the target unless it is immune to
 * vanilla freezing.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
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
		if (attacker == null || attacker == target) {
			return;
		}
		if (!SoulStateHandler.canOrdinaryAffect(attacker, target)) {
			return;
		}
		if (attacker instanceof LivingEntity livingAttacker && !SectCombatHandler.canApplyOffensiveEffect(livingAttacker, target)) {
			return;
		}
		Physique physique = attackerPhysique(attacker);
		if (physique == Physique.HEAVENLY_FIRE_BODY) {
			// The duration argument is at least 5 and grows with `m_20094_`: a reading of 300
			// gives 15, while 40 still gives 5.
			target.m_20254_(Math.max(5, target.m_20094_() / 20));
		} else if (physique == Physique.MYSTIC_ICE_BODY) {
			if (DharmaBodyControlImmunityHandler.isImmune(target,
				DharmaBodyControlImmunityHandler.ControlKind.VANILLA_FREEZE, attacker)) {
				return;
			}
			// The freeze value only ever rises to 160 and never shortens a longer existing one.
			// The added effect lasts 100 ticks at amplifier 1.
			target.m_146917_(Math.max(target.m_146888_(), 160));
			ImmortalBodyEffects.add(target,
				new MobEffectInstance(MobEffects.f_19597_, 100, 1), attacker);
		}
	}

	private static Physique attackerPhysique(Entity attacker) {
		if (attacker instanceof Player player) {
			return PhysiqueBonusHelper.physiqueOf(player);
		}
		if (attacker instanceof WanderingCultivatorEntity npc) {
			// An NPC in its soul state counts as a mortal body, so it applies neither rider.
			return npc.isNpcSoulState() ? Physique.MORTAL_BODY : npc.getPhysique();
		}
		return Physique.MORTAL_BODY;
	}
}
