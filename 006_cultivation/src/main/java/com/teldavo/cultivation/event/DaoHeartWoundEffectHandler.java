/*
 * Makes the dao heart wound effect hard to block or remove while HantianLastStand.active is false
 * for the entity. At the lowest priority, the handler forces the effect to apply over any earlier
 * denial. At the highest priority, it cancels removal while more than one tick of duration
 * remains.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.registry.ModEffects;

import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DaoHeartWoundEffectHandler {
    private DaoHeartWoundEffectHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onApplicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().m_19544_() == ModEffects.DAO_HEART_WOUND.get()
                && !HantianLastStand.active(event.getEntity())) {
            // ALLOW is set last, overriding handlers that ran before it.
            event.setResult(Event.Result.ALLOW);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRemove(MobEffectEvent.Remove event) {
        if (event.getEffect() != ModEffects.DAO_HEART_WOUND.get()
                || HantianLastStand.active(event.getEntity())) return;
        // Removal goes through only on the final tick or with a null instance, so a wound with 200
        // ticks left cannot be removed early.
        if (event.getEffectInstance() != null && event.getEffectInstance().m_19557_() > 1) {
            event.setCanceled(true);
        }
    }
}
