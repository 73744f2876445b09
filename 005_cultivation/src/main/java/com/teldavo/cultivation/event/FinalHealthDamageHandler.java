/*
 * Adjusts and arbitrates damage at the last stage. For players and maids it first scales incoming
 * damage by cultivation difficulty, and scales tribulation damage again by Hongmeng purple qi. A
 * fixed chain of guards then runs in order: the life creation pill, the bloodthirst blade, the
 * immortal blood body, the weasel and Qingqiu saves, and finally Wu death prevention. Only damage
 * that gets through all of them is recorded and handed to the whisk, curse, equipment and
 * refinement observers. The death listener repeats a similar save chain for deaths that still
 * arrive, without knowing the damage amount.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengPurpleQi;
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

/** 最后裁决：最终生命值伤害与死亡兜底。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FinalHealthDamageHandler
{
    private FinalHealthDamageHandler() {}

    /**
     * LOWEST priority makes this run after other listeners of this event have changed the amount;
     * an already cancelled event is left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event)
    {
        if (event.isCanceled()) return;

        // Non-finite damage is discarded outright.
        if (!Float.isFinite(event.getAmount())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // Zero or negative damage skips all scaling, guards and recording.
        if (event.getAmount() <= 0.0F) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                // The terrain rule snapshot is applied before the difficulty is read, and the
                // client is synced only when the call reports a change.
                if (CapabilityEvents.applySpellTerrainRuleSnapshot(data)) CapabilityEvents.syncToClient(player);
                // Scale by cultivation difficulty; tribulation damage is also scaled by Hongmeng purple qi.
                event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount()
                        * data.getCultivationDifficulty().incomingMultiplier(TribulationHandler.isTribulationDamage(event.getSource()))));

                // Purple qi multiplies after the Float.MAX_VALUE cap, in a separate step; for
                // example 10 damage with difficulty 2.0 and qi 0.5 gives 20, then 10.
                if (TribulationHandler.isTribulationDamage(event.getSource())) {
                    event.setAmount(event.getAmount() * HongmengPurpleQi.tribulationMultiplier(data));
                }
            });
        } else {
            // Maids use their own cultivation data for the same scaling.
            MaidCultivationState maid = MaidCultivationAccess.find(event.getEntity());
            if (maid != null) {
                CultivationData data = maid.data();
                boolean tribulation = TribulationHandler.isTribulationDamage(event.getSource());
                // Maids combine both factors into one double before the cap and the cast, so the
                // result is the same as the player path below the cap.
                double multiplier = data.getCultivationDifficulty().incomingMultiplier(tribulation);
                if (tribulation) multiplier *= HongmengPurpleQi.tribulationMultiplier(data);
                event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * multiplier));
            }
        }

        // The life creation pill resolves tribulation damage first; if it cancels the event,
        // no later guard gets a chance.
        LifeCreationPillHandler.onFinalTribulationDamage(event);
        if (event.isCanceled()) return;

        // Damage this rule cannot prevent is still recorded for Wu. It skips every guard and
        // observer, including whisk, curse, equipment and refinement.
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) {
            WuCultivationHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
            return;
        }

        // The bloodthirst blade arbitrates first and may reduce or fully absorb the loss.
        BloodthirstBladeHandler.Arbitration bloodthirst =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(event.getEntity(), event.getAmount());
        // The blade's remaining damage replaces the amount even when it prevented nothing.
        event.setAmount(bloodthirst.remainingDamage());
        // When the blade prevents the loss, an m_21223_() below 1 is raised to 1 through m_21153_.
        if (bloodthirst.prevented() && event.getEntity().m_21223_() < 1.0F) {
            event.getEntity().m_21153_(1.0F);
        }

        // The immortal blood body and the two saves are tried only when the blade did not prevent
        // the loss.
        if (!bloodthirst.prevented()) {
            BloodCultivationArtHandler.DeathGuardResult immortalBody =
                    BloodCultivationArtHandler.arbitrateImmortalBloodBody(event.getEntity(), bloodthirst.remainingDamage());
            event.setAmount(immortalBody.remainingDamage());
            if (immortalBody.prevented()) {
                event.setCanceled(true);
                return;
            }
            // The saves run only for lethal damage, meaning at least m_21223_(); the Qingqiu tail
            // is asked only if the weasel fails, because || short-circuits.
            if (event.getAmount() >= event.getEntity().m_21223_() && (WeaselGratitude.trySave(event.getEntity(), event.getSource())
                    || QingqiuTailHandler.trySave(event.getEntity(), event.getSource()))) {
                event.setAmount(0.0F);
                event.setCanceled(true);
                return;
            }
        }

        // Nothing left after the blade: the hit is dropped.
        if (bloodthirst.remainingDamage() <= 0.0F) {
            event.setCanceled(true);
            return;
        }

        // The Wu death prevention is only tried when the remaining damage is lethal.
        if (event.getAmount() >= event.getEntity().m_21223_()
                && WuCultivationHandler.tryPreventDeath(event.getEntity(), event.getSource())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }

        // The same final amount is recorded first for Wu and then for the blood art.
        WuCultivationHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
        BloodCultivationArtHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());

        // Attack hits with a Qingqiu whisk set the target on fire and slow it.
        if (event.getAmount() > 0.0F && !event.getEntity().m_9236_().f_46443_ && (event.getSource().m_276093_(DamageTypes.f_268566_)
                || event.getSource().m_276093_(DamageTypes.f_268464_))
                && event.getSource().m_7639_() instanceof LivingEntity attacker
                && attacker.m_21205_().m_41720_() instanceof QingqiuWhiskItem whisk) {
            event.getEntity().m_20254_(whisk.flameSeconds(attacker.m_21205_()));
            event.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19597_, whisk.tetherTicks(attacker.m_21205_()), 0));
        }
        BloodthirstCurseHandler.recordFinalLivingDamage(event);
        // The observers run only for damage that was admitted.
        EquipmentSetEffectService.afterAdmittedDamage(event);
        RefinementCombat.afterDamage(event.getEntity(), event.getSource(), event.getAmount());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeathFallback(LivingDeathEvent event)
    {
        // Client-side levels and cancelled deaths are ignored.
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;

        // The same prevention rule as the damage path applies, so deaths from non-preventable
        // sources go through untouched.
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) return;
        // Here Wu is tried first, while in the damage path it comes last.
        if (WuCultivationHandler.tryPreventDeath(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }

        BloodthirstBladeHandler.Arbitration bloodthirst =
                BloodthirstBladeHandler.arbitrateDeathFallback(event.getEntity());
        if (bloodthirst.prevented()) {
            event.setCanceled(true);
            return;
        }

        // The original damage amount is unknown here; treat the current health (at least 1) as lethal.
        float lethalEquivalent = Math.max(1.0F, event.getEntity().m_21223_());
        // For example, with m_21223_() at 0 the immortal body is asked to absorb 1 damage.
        BloodCultivationArtHandler.DeathGuardResult immortalBody =
                BloodCultivationArtHandler.arbitrateImmortalBloodBody(event.getEntity(), lethalEquivalent);
        if (immortalBody.prevented()) {
            event.setCanceled(true);
            return;
        }
        if (WeaselGratitude.trySave(event.getEntity(), event.getSource())
                || QingqiuTailHandler.trySave(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }

        // Remaining saves are tried in order; the first one that succeeds cancels the death.
        if (EquipmentSetEffectService.tryOriginDeathWard(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }

        // The jade armor save applies only to server players.
        if (event.getEntity() instanceof ServerPlayer player
                && XuantingDivineArts.tryTriggerHumanoidJadeArmor(player, event.getSource())) {
            event.setCanceled(true);
            return;
        }

        if (JinyuDivineArts.tryNirvanaPlume(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }

        // Demon burst is the last save tried; if it fails, the death goes ahead.
        if (DemonBurstHandler.tryBurst(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }
}
