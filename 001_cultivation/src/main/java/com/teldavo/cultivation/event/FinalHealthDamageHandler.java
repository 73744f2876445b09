/*
 * Settles the final damage and death of living entities through a LOWEST-priority damage listener
 * and a LOW-priority death listener. Damage first goes to the bloodthirst blade arbiter. If that
 * arbiter did not prevent the loss, it then goes to the immortal blood body arbiter. Each arbiter
 * can lower the amount or prevent it, and only damage still positive at the end is recorded by the
 * blood cultivation and bloodthirst curse handlers. On the server side, the death listener gives
 * the same two arbiters a chance to cancel the death.
 */
package com.teldavo.cultivation.event;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mod-wide final-health damage arbiter. Runs after every other damage hook. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FinalHealthDamageHandler {
    private FinalHealthDamageHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        // NaN or infinite amounts are zeroed and cancelled before they reach any arbiter.
        if (!Float.isFinite(event.getAmount())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        if (event.getAmount() <= 0.0F) return;
        BloodthirstBladeHandler.Arbitration ruling =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(event.getEntity(), event.getAmount());
        event.setAmount(ruling.remainingDamage());
        // When the blade prevents the loss, m_21223_ below 1 is raised to 1 and the body arbiter
        // is skipped. The event is cancelled below only if the remaining amount is zero.
        if (ruling.prevented() && event.getEntity().m_21223_() < 1.0F) {
            event.getEntity().m_21153_(1.0F);
        }
        if (!ruling.prevented()) {
            var bodyRuling = BloodCultivationArtHandler
                    .arbitrateImmortalBloodBody(event.getEntity(), ruling.remainingDamage());
            event.setAmount(bodyRuling.remainingDamage());
            if (bodyRuling.prevented()) {
                event.setCanceled(true);
                return;
            }
        }
        // For example, if the blade leaves 0 damage, the event is cancelled and nothing is
        // recorded.
        if (event.getAmount() <= 0.0F) {
            event.setCanceled(true);
            return;
        }
        BloodCultivationArtHandler.recordIncomingFinalDamage(event.getEntity(), event.getAmount());
        BloodthirstCurseHandler.recordFinalLivingDamage(event);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeathFallback(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;
        BloodthirstBladeHandler.Arbitration blade =
                BloodthirstBladeHandler.arbitrateDeathFallback(event.getEntity());
        if (blade.prevented()) {
            event.setCanceled(true);
            return;
        }
        // The body arbiter always receives at least 1; for example, m_21223_ of 0 gives 1.
        float lethalEquivalent = Math.max(1.0F, event.getEntity().m_21223_());
        var body = BloodCultivationArtHandler.arbitrateImmortalBloodBody(event.getEntity(), lethalEquivalent);
        if (body.prevented()) event.setCanceled(true);
    }
}
