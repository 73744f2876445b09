/*
 * Settles final health loss at LOWEST priority on LivingDamageEvent. It restores absorption,
 * rejects non-finite amounts, and scales damage by the victim's cultivation difficulty and any
 * tribulation multiplier; this applies to players and maid companions. The amount then passes
 * through a fixed chain: drain cap, life-creation pill, spar, Tongxin knot, bloodthirst blade,
 * immortal blood body, lethal savers and death preventers. The first step that handles it ends the
 * method. Damage that gets through is recorded, then whisk and set effects run.
 * onLivingDeathFallback runs a similar saver chain at LOW priority for deaths that reach
 * LivingDeathEvent anyway.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengPurpleQi;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.beast.MaoyaoRules;
import com.teldavo.cultivation.cultivation.beast.WeaselGratitude;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.mengpo.MengPoStaffBlessing;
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
    private FinalHealthDamageHandler() {}

    /**
     * Canceled events are received so absorption is restored before the cancel check, even when an
     * earlier listener canceled the hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDamage(LivingDamageEvent event) {
        FiniteDamageGuard.healAbsorption(event.getEntity(), "living_damage");
        if (event.isCanceled()) {
            return;
        }
        // NaN or infinite damage is zeroed and canceled rather than passed on to later steps.
        if (!Float.isFinite(event.getAmount())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // Zero or negative damage skips every multiplier, interceptor and record.
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(playerData -> {
                // A terrain rule snapshot may change the data, and it is synced only when it
                // reports a change.
                if (CapabilityEvents.applySpellTerrainRuleSnapshot(playerData)) {
                    CapabilityEvents.syncToClient(player);
                }
                // The difficulty multiplier's product is clamped to Float.MAX_VALUE so the amount
                // stays finite.
                event.setAmount(Math.min(Float.MAX_VALUE,
                        event.getAmount() * playerData.getCultivationDifficulty()
                                .incomingMultiplier(TribulationHandler.isTribulationDamage(event.getSource()))));
                if (TribulationHandler.isTribulationDamage(event.getSource())) {
                    event.setAmount(event.getAmount() * HongmengPurpleQi.tribulationMultiplier(playerData));
                }
            });
        } else {
            // The maid branch builds one combined multiplier, including the tribulation factor,
            // and clamps the product once.
            MaidCultivationState maid = MaidCultivationAccess.find(event.getEntity());
            if (maid != null) {
                CultivationData data = maid.data();
                boolean tribulation = TribulationHandler.isTribulationDamage(event.getSource());
                double multiplier = data.getCultivationDifficulty().incomingMultiplier(tribulation);
                if (tribulation) {
                    multiplier *= HongmengPurpleQi.tribulationMultiplier(data);
                }
                event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * multiplier));
            }
        }
        // The drain cap applies after the multipliers, so it limits the already-scaled amount.
        event.setAmount(JiangshiDrainDamage.cap(event.getEntity(), event.getSource(), event.getAmount()));
        // The pill handler can cancel the event, so that is checked before any interceptor runs.
        LifeCreationPillHandler.onFinalTribulationDamage(event);
        if (event.isCanceled()) {
            return;
        }
        // Spar and Tongxin transfers take over the hit completely. When they do, nothing is
        // recorded here.
        if (SparRuntime.interceptLethalSpar(event)) {
            return;
        }
        if (TongxinKnotHandler.transfer(event)) {
            return;
        }
        // For unpreventable sources only the Wu record is made. Savers, other records and
        // after-damage effects are all skipped.
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) {
            WuCultivationHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
            return;
        }
        // The blade ruling replaces the amount. If it prevented death, health is raised to at
        // least 1 so the entity survives the remaining damage.
        var ruling = BloodthirstBladeHandler.arbitrateFinalHealthLoss(event.getEntity(), event.getAmount());
        event.setAmount(ruling.remainingDamage());
        if (ruling.prevented() && event.getEntity().m_21223_() < 1.0F) {
            event.getEntity().m_21153_(1.0F);
        }
        // Only when the blade did not prevent death do the blood body and then the lethal-only
        // savers get a turn. The savers are tried in order, and the first success zeroes and
        // cancels the hit.
        if (!ruling.prevented()) {
            var bodyRuling = BloodCultivationArtHandler.arbitrateImmortalBloodBody(
                    event.getEntity(), ruling.remainingDamage());
            event.setAmount(bodyRuling.remainingDamage());
            if (bodyRuling.prevented()) {
                event.setCanceled(true);
                return;
            }
            if (event.getAmount() >= event.getEntity().m_21223_()
                    && (WeaselGratitude.trySave(event.getEntity(), event.getSource())
                    || QingqiuTailHandler.trySave(event.getEntity(), event.getSource())
                    || MaoyaoRules.trySave(event.getEntity(), event.getSource()))) {
                event.setAmount(0.0F);
                event.setCanceled(true);
                return;
            }
        }
        // This check uses the blade's remaining damage. A blade ruling that leaves 0 cancels the
        // hit even when nothing else stopped it.
        if (ruling.remainingDamage() <= 0.0F) {
            event.setCanceled(true);
            return;
        }
        // The death preventers are tried only when the amount would reach current health. For
        // example, 8 damage at 8 health qualifies, but 7.9 does not.
        if (event.getAmount() >= event.getEntity().m_21223_()
                && (WuCultivationHandler.tryPreventDeath(event.getEntity(), event.getSource())
                || MengPoStaffBlessing.tryPreventDeath(event.getEntity(), event.getSource())
                || TaijiAltarBenefits.tryPreventDeath(event.getEntity(), event.getSource()))) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        WuCultivationHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
        BloodCultivationArtHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
        // Only on the server, for either of two damage types, and only when the attacker holds a
        // Qingqiu whisk. The target is set on fire for the whisk's seconds and gets an effect
        // lasting its tether ticks.
        if (event.getAmount() > 0.0F && !event.getEntity().m_9236_().f_46443_
                && (event.getSource().m_276093_(DamageTypes.f_268566_)
                || event.getSource().m_276093_(DamageTypes.f_268464_))
                && event.getSource().m_7639_() instanceof LivingEntity attacker
                && attacker.m_21205_().m_41720_() instanceof QingqiuWhiskItem whisk) {
            event.getEntity().m_20254_(whisk.flameSeconds(attacker.m_21205_()));
            ImmortalBodyEffects.add(event.getEntity(), new MobEffectInstance(MobEffects.f_19597_,
                    whisk.tetherTicks(attacker.m_21205_()), 0), attacker);
        }
        // These hooks see the final admitted amount, after every reduction above.
        BloodthirstCurseHandler.recordFinalLivingDamage(event);
        EquipmentSetEffectService.afterAdmittedDamage(event);
        RefinementCombat.afterDamage(event.getEntity(), event.getSource(), event.getAmount());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeathFallback(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) {
            return;
        }
        if (WuCultivationHandler.tryPreventDeath(event.getEntity(), event.getSource())
                || MengPoStaffBlessing.tryPreventDeath(event.getEntity(), event.getSource())
                || TaijiAltarBenefits.tryPreventDeath(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        var blade = BloodthirstBladeHandler.arbitrateDeathFallback(event.getEntity());
        if (blade.prevented()) {
            event.setCanceled(true);
            return;
        }
        // Health at death can be 0 or below, so at least 1 damage is arbitrated. At 0 health the
        // body sees 1; at 3.5 health it sees 3.5.
        float lethalEquivalent = Math.max(1.0F, event.getEntity().m_21223_());
        var body = BloodCultivationArtHandler.arbitrateImmortalBloodBody(event.getEntity(), lethalEquivalent);
        if (body.prevented()) {
            event.setCanceled(true);
            return;
        }
        if (WeaselGratitude.trySave(event.getEntity(), event.getSource())
                || QingqiuTailHandler.trySave(event.getEntity(), event.getSource())
                || MaoyaoRules.trySave(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (EquipmentSetEffectService.tryOriginDeathWard(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // The jade armor check applies only to server players. Non-player entities go straight on
        // to the plume and burst checks.
        if (event.getEntity() instanceof ServerPlayer player
                && XuantingDivineArts.tryTriggerHumanoidJadeArmor(player, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (JinyuDivineArts.tryNirvanaPlume(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (DemonBurstHandler.tryBurst(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }
}
