/*
 * Applies this mod's final adjustments to damage a living entity is about to take. First it drops
 * invalid or empty amounts, and it scales player damage by the cultivation difficulty multiplier.
 * For preventable sources, it then runs a fixed chain of death-preventing guards, where each guard
 * acts on the amount the previous one left. Damage that survives the chain is recorded and passed
 * to weapon, curse, equipment and refinement hooks. A second listener on LivingDeathEvent runs a
 * similar chain of guards in a different order, and the first guard that succeeds cancels the
 * death.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.WeaselGratitude;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.refining.RefinementCombat;
import com.teldavo.cultivation.entity.JinyuDivineArts;
import com.teldavo.cultivation.entity.XuantingDivineArts;
import com.teldavo.cultivation.item.weapon.QingqiuWhiskItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FinalHealthDamageHandler {
    private FinalHealthDamageHandler() {
    }

    /**
     * LOWEST priority lets every other listener change the amount first; a cancellation by any of
     * them ends processing here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // A NaN or infinite amount is zeroed and cancelled instead of being passed on.
        if (!Float.isFinite(event.getAmount())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // A zero or negative amount skips all scaling, guards and bookkeeping.
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                // The client is synced only when applying the terrain-rule snapshot reports a
                // change.
                if (CapabilityEvents.applySpellTerrainRuleSnapshot(data)) {
                    CapabilityEvents.syncToClient(player);
                }
                // The product is taken in double and clamped to Float.MAX_VALUE, so a large
                // multiplier cannot overflow the float; for example, 10 damage with a 1.5
                // multiplier becomes 15.
                event.setAmount((float) Math.min(Float.MAX_VALUE,
                        (double) event.getAmount() * data.getCultivationDifficulty().incomingMultiplier(
                                TribulationHandler.isTribulationDamage(event.getSource()))));
            });
        }
        // Sources that cannot be prevented are still recorded for the Wu handler, but they bypass
        // every guard and every post-damage hook.
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) {
            WuCultivationHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
            return;
        }
        // The bloodthirst blade decides first, and its remaining damage replaces the event amount.
        BloodthirstBladeHandler.Arbitration bladeRuling = BloodthirstBladeHandler.arbitrateFinalHealthLoss(
                event.getEntity(), event.getAmount());
        event.setAmount(bladeRuling.remainingDamage());
        // When the blade prevents the loss, health below 1 is raised to 1.
        if (bladeRuling.prevented() && event.getEntity().m_21223_() < 1.0F) {
            event.getEntity().m_21153_(1.0F);
        }
        if (!bladeRuling.prevented()) {
            // The immortal blood body sees only the damage the blade left.
            BloodCultivationArtHandler.DeathGuardResult ruling = BloodCultivationArtHandler.arbitrateImmortalBloodBody(
                    event.getEntity(), bladeRuling.remainingDamage());
            event.setAmount(ruling.remainingDamage());
            if (ruling.prevented()) {
                event.setCanceled(true);
                return;
            }
            // The weasel and tail saves are tried only for lethal amounts (at or above current
            // health); the tail save is skipped once the weasel save succeeds.
            if (event.getAmount() >= event.getEntity().m_21223_()
                    && (WeaselGratitude.trySave(event.getEntity(), event.getSource())
                    || QingqiuTailHandler.trySave(event.getEntity(), event.getSource()))) {
                event.setAmount(0.0F);
                event.setCanceled(true);
                return;
            }
        }
        // This tests the blade's remaining damage, not the event amount, so a blade that reduced
        // the damage to zero cancels the event even after it prevented death.
        if (bladeRuling.remainingDamage() <= 0.0F) {
            event.setCanceled(true);
            return;
        }
        // The Wu save comes last and is also limited to lethal amounts.
        if (event.getAmount() >= event.getEntity().m_21223_()
                && WuCultivationHandler.tryPreventDeath(event.getEntity(), event.getSource())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // Only damage admitted past every guard is recorded here.
        WuCultivationHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
        BloodCultivationArtHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
        // On the server, for the two listed damage types, an attacker holding a Qingqiu whisk
        // (read through m_21205_) sets the target burning for flameSeconds and applies the effect
        // for tetherTicks at amplifier 0.
        if (event.getAmount() > 0.0F && !event.getEntity().m_9236_().f_46443_
                && (event.getSource().m_276093_(DamageTypes.f_268566_)
                || event.getSource().m_276093_(DamageTypes.f_268464_))
                && event.getSource().m_7639_() instanceof LivingEntity attacker
                && attacker.m_21205_().m_41720_() instanceof QingqiuWhiskItem whisk) {
            event.getEntity().m_20254_(whisk.flameSeconds(attacker.m_21205_()));
            event.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    whisk.tetherTicks(attacker.m_21205_()), 0));
        }
        // These hooks receive the final, admitted amount.
        BloodthirstCurseHandler.recordFinalLivingDamage(event);
        EquipmentSetEffectService.afterAdmittedDamage(event);
        RefinementCombat.afterDamage(event.getEntity(), event.getSource(), event.getAmount());
    }

    /**
     * Runs at LOW priority on the server only, and uses the same preventability gate as the damage
     * path.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeathFallback(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) {
            return;
        }
        // Here the Wu save runs first, unlike the damage path, where it runs last.
        if (WuCultivationHandler.tryPreventDeath(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        BloodthirstBladeHandler.Arbitration bladeRuling = BloodthirstBladeHandler.arbitrateDeathFallback(event.getEntity());
        if (bladeRuling.prevented()) {
            event.setCanceled(true);
            return;
        }
        // Current health is floored at 1 so the blood body always gets a positive lethal amount;
        // for example, health 0 becomes 1.
        float lethalEquivalent = Math.max(1.0F, event.getEntity().m_21223_());
        BloodCultivationArtHandler.DeathGuardResult ruling = BloodCultivationArtHandler.arbitrateImmortalBloodBody(
                event.getEntity(), lethalEquivalent);
        if (ruling.prevented()) {
            event.setCanceled(true);
            return;
        }
        // The weasel and tail saves here need no lethal check, since the entity is already dying.
        if (WeaselGratitude.trySave(event.getEntity(), event.getSource())
                || QingqiuTailHandler.trySave(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (EquipmentSetEffectService.tryOriginDeathWard(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // The jade armor is tried only for server players.
        if (event.getEntity() instanceof ServerPlayer player
                && XuantingDivineArts.tryTriggerHumanoidJadeArmor(player, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (JinyuDivineArts.tryNirvanaPlume(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // If the demon burst also fails, the death proceeds.
        if (DemonBurstHandler.tryBurst(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }
}
