/*
 * Settles otherwise-lethal damage at the last stage before health loss, then records whatever
 * damage is admitted. On LivingDamageEvent at LOWEST priority, the bloodthirst blade rules first,
 * the immortal blood body sees the blade's remainder, and either one can end the event. Damage
 * that survives both is recorded by three services. LivingDeathEvent at LOW priority is a fallback
 * chain of blade, body and then the origin death ward, any of which cancels the death.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Final arbitration for otherwise fatal admitted damage.  The bloodthirst blade is settled
 * first; the immortal blood body sees only the residual damage that the blade failed to absorb.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FinalHealthDamageHandler {
    private FinalHealthDamageHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // NaN or infinite amounts are zeroed and canceled before any arbitration sees them.
        if (!Float.isFinite(event.getAmount())) {
            event.setAmount(0f);
            event.setCanceled(true);
            return;
        }
        if (event.getAmount() <= 0f) {
            return;
        }
        // Sources rejected by LethalSaveDamageRules skip both arbitration and the recording below.
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) {
            return;
        }

        BloodthirstBladeHandler.Arbitration ruling =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(event.getEntity(), event.getAmount());
        event.setAmount(ruling.remainingDamage());
        // When the blade prevents the loss, an m_21223_ below 1 is raised to 1 through m_21153_.
        if (ruling.prevented() && event.getEntity().m_21223_() < 1f) {
            event.getEntity().m_21153_(1f);
        }
        if (!ruling.prevented()) {
            // The body runs only when the blade did not prevent. Its remainder replaces the event
            // amount, and if it prevents, the whole event is canceled and nothing is recorded.
            BloodCultivationArtHandler.DeathGuardResult bodyRuling =
                    BloodCultivationArtHandler.arbitrateImmortalBloodBody(
                            event.getEntity(), ruling.remainingDamage());
            event.setAmount(bodyRuling.remainingDamage());
            if (bodyRuling.prevented()) {
                event.setCanceled(true);
                return;
            }
        }
        // This zero check reads the blade ruling's remainder.
        if (ruling.remainingDamage() <= 0f) {
            event.setCanceled(true);
            return;
        }
        // Recording receives the final event amount and runs only for damage that reached this
        // point uncanceled.
        BloodCultivationArtHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
        BloodthirstCurseHandler.recordFinalLivingDamage(event);
        EquipmentSetEffectService.afterAdmittedDamage(event);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeathFallback(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) {
            return;
        }
        BloodthirstBladeHandler.Arbitration blade =
                BloodthirstBladeHandler.arbitrateDeathFallback(event.getEntity());
        if (blade.prevented()) {
            event.setCanceled(true);
            return;
        }
        // The body is given at least 1 damage: an m_21223_ of 0.4 becomes 1, while 7 stays 7.
        float lethalEquivalent = Math.max(1f, event.getEntity().m_21223_());
        BloodCultivationArtHandler.DeathGuardResult body =
                BloodCultivationArtHandler.arbitrateImmortalBloodBody(event.getEntity(), lethalEquivalent);
        if (body.prevented()) {
            event.setCanceled(true);
            return;
        }
        // The origin death ward is tried only after both the blade and the body have declined.
        if (com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService
                .tryOriginDeathWard(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }
}
