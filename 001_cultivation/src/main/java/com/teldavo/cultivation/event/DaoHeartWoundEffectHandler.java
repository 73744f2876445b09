/*
 * Keeps the dao heart wound effect in force by forcing it to be applicable whenever an entity is
 * offered it, and by cancelling attempts to strip it while time remains.
 */
package com.teldavo.cultivation.event;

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

    /**
     * Lowest priority runs this listener after the others, so its ALLOW replaces any result they
     * set for this effect.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onApplicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().m_19544_() == ModEffects.DAO_HEART_WOUND.get()) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    // The wound cannot be removed (e.g. by milk) while more than one tick remains.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRemove(MobEffectEvent.Remove event) {
        // Highest priority cancels before lower-priority listeners receive the event. A Remove
        // event with no instance is let through.
        if (event.getEffect() == ModEffects.DAO_HEART_WOUND.get()
                && event.getEffectInstance() != null
                && event.getEffectInstance().m_19557_() > 1) {
            event.setCanceled(true);
        }
    }
}
